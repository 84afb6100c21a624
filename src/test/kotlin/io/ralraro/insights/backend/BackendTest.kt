/*
 * Base for database-backed integration tests: it boots the Spring context, empties every table
 * before each test, and gives helpers to query rows, build config JSON and run a build through the
 * real processor. Subclasses call processBuild to save a pending build and process it at once,
 * then assert on the tables that processing filled.
 */
package io.ralraro.insights.backend

import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildKey
import io.ralraro.insights.backend.obfuscated.ServiceBuildProcessor
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import org.junit.jupiter.api.BeforeEach
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import java.time.Instant

/**
 * Runs against the MariaDB of application.properties; every table is emptied before each test.
 */
@SpringBootTest(properties = ["spring.main.keep-alive=false"])
abstract class BackendTest {
    /**
     * Field injection is used because JUnit builds the test instance and Spring fills these fields
     * afterwards.
     */
    @Autowired lateinit var jdbc: NamedParameterJdbcTemplate
    @Autowired lateinit var processor: ServiceBuildProcessor
    @Autowired lateinit var buildRepository: ServiceBuildRepository

    @BeforeEach
    fun emptyTables() {
        // SHOW TABLES is MariaDB/MySQL syntax and lists every table of the current schema. Each
        // table is then emptied with DELETE, in the order listed.
        val tables = jdbc.jdbcTemplate.queryForList("SHOW TABLES", String::class.java)
        tables.forEach { jdbc.jdbcTemplate.execute("DELETE FROM $it") }
    }

    /**
     * Takes parameters as name-to-value pairs and returns each row as a map from column to value.
     */
    fun query(sql: String, vararg params: Pair<String, Any?>): List<Map<String, Any?>> = jdbc.queryForList(sql, params.toMap())

    /** A Ralraro config with one spec per entry of "specId MODE", each holding the given operations ("GET /a 200 3"). */
    fun config(vararg specs: Pair<String, List<String>>): String = specs.joinToString(",", """{"specifications":[""", "]}") { (spec, operations) ->
        val (specId, mode) = spec.split(" ")
        """{"specId":"$specId","path":"specs/$specId.yaml","protocol":"HTTP","mode":"$mode","operations":[""" +
            operations.joinToString(",") { operation ->
                val (method, path, code, count) = operation.split(" ")
                """{"method":"$method","path":"$path","responseCode":$code,"count":$count}"""
            } + "]}"
    }

    /**
     * The build key and build id are both derived from ts, so two calls with the same org, repo,
     * project and ts produce the same key. The config path is set only when a config is given.
     */
    fun processBuild(
        org: String, repo: String, project: String, ts: Instant, config: String?,
        format: ReportFormat = ReportFormat.CTRF, testData: String? = null,
    ): ServiceBuild {
        // The build is saved before processing, as a PENDING build, so the processor works on the
        // stored build and not a transient one.
        val build = buildRepository.save(
            ServiceBuild(
                orgId = org, repoId = repo, repoUrl = null, repoName = repo, branchName = "main", projectId = project,
                buildId = "b-$ts", runAttempt = "1", key = ServiceBuildKey(org, repo, project, "b-$ts", "1"), failed = false,
                ralraroConfigPath = config?.let { "ralraro.yaml" }, ralraroConfigJson = config, metadataJson = null,
                licenseId = null, sourceIP = null, publishedBy = null, reportFormat = format,
                processingStatus = ProcessingStatus.PENDING, buildTs = ts, testDataJson = testData,
            )
        )
        // Processing runs synchronously on the test thread, so its rows are in place when this
        // returns.
        processor.processServiceBuild(build)
        return build
    }
}
