/*
 * Exercises the processing of service builds through two paths: the single-call processBuild, and
 * grouped ServiceBuildReport rows that processor.processReportGroup handles by key. A processed
 * build yields service, specification, operation, context and test data rows and a COMPLETED
 * status. A failure is either stored on the build or, for groups, written onto every report of the
 * key by handleProcessingFailure, which the test invokes after catching the exception.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.BackendTest
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildKey
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReport
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReportType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import java.time.Instant

class ServiceBuildProcessorTest : BackendTest() {
    @Autowired lateinit var reportRepository: ServiceBuildReportRepository

    /**
     * Every report made by report() shares this org, repo, project, build and run attempt, so they
     * all fall into one group.
     */
    private val key = ServiceBuildKey("org", "repo", "proj", "b1", "1")
    private val ts = Instant.parse("2026-12-01T10:00:00Z")

    /**
     * configPath defaults to a normal path; a blank value makes the report fail during group
     * processing.
     */
    private fun report(type: ServiceBuildReportType, failed: Boolean = false, configPath: String? = "ralraro.yaml") =
        reportRepository.save(
            ServiceBuildReport(
                reportType = type, orgId = key.orgId, repoId = key.repoId, projectId = key.projectId, buildId = key.buildId,
                runAttempt = key.runAttempt, repoUrl = null, repoName = "repo", branchName = "main", failed = failed,
                ralraroConfigPath = configPath, ralraroConfigJson = config("s1 PROVIDE" to listOf("GET /a 200 1")),
                metadataJson = """{"type":"$type"}""", licenseId = null, sourceIP = null, publishedBy = null, receivedTs = ts,
            )
        )

    /**
     * Rows are ordered by id, so index 0 is the earliest saved report.
     */
    private fun reportStates() = query("SELECT processing_status, failure_message, service_build_id FROM service_build_report ORDER BY id")

    @Test
    fun `a legacy build becomes a service with its specs, operations and test data`() {
        val build = processBuild("org", "repo", "repo", ts, config("s1 PROVIDE" to listOf("GET /a 200 3", "POST /a 201 1"), "s2 CONSUME" to listOf("GET /b 200 2")),
            ReportFormat.LEGACY, """{"tests":1}""")

        val service = query("SELECT id, service_build_id FROM service").single()
        assertEquals(build.id, service["service_build_id"])
        assertEquals(listOf("s1 PROVIDE", "s2 CONSUME"), query("SELECT spec_id, mode FROM service_specification ORDER BY spec_id").map { "${it["spec_id"]} ${it["mode"]}" })
        // Two operations of s1 and one of s2 give three operation rows.
        assertEquals(3, query("SELECT * FROM service_specification_operation").size)
        assertEquals(listOf(service["id"], build.id, """{"tests":1}"""), query("SELECT * FROM service_test_data").single().let { listOf(it["service_id"], it["service_build_id"], it["test_data_json"]) })
        assertEquals("COMPLETED", query("SELECT processing_status FROM service_build").single()["processing_status"])
    }

    @Test
    fun `a build without config path is saved as failed with the message, and a CTRF build keeps no test data`() {
        // A null config leaves a build row with FAILED status and the message, instead of
        // throwing.
        processBuild("org", "repo", "repo", ts, null, ReportFormat.CTRF, """{"tests":1}""")
        val row = query("SELECT processing_status, failure_message FROM service_build").single()
        assertEquals("FAILED", row["processing_status"])
        assertTrue((row["failure_message"] as String).startsWith("ralraroConfigPath is null"))
        processBuild("org", "repo", "repo", ts, config(), ReportFormat.CTRF, """{"tests":1}""")
        // CTRF builds drop the test data JSON even when one is passed.
        assertEquals(0, query("SELECT * FROM service_test_data").size)
    }

    @Test
    fun `a first project id is backfilled onto the earlier builds and services of the repo`() {
        processBuild("org", "repo", "repo", ts, config())
        // The first build carried its repo id as project id; this later build with 'proj' rewrites
        // the project id on both builds and both services.
        processBuild("org", "repo", "proj", ts.plusSeconds(60), config())
        assertEquals(listOf("proj", "proj"), query("SELECT project_id FROM service ORDER BY id").map { it["project_id"] })
        assertEquals(listOf("proj", "proj"), query("SELECT project_id FROM service_build ORDER BY id").map { it["project_id"] })
    }

    @Test
    fun `a report group makes one build and service with a context per report`() {
        report(ServiceBuildReportType.TEST)
        report(ServiceBuildReportType.MOCK, failed = true)
        processor.processReportGroup(key)
        // The second call on the same key adds no build, as the single() queries below require.
        processor.processReportGroup(key)

        val build = query("SELECT id, failed, report_format FROM service_build").single()
        // The build is marked failed because one of its reports is, and it takes the CTRF format.
        assertEquals(listOf(true, "CTRF"), listOf(build["failed"], build["report_format"]))
        val service = query("SELECT id, failed FROM service").single()
        assertEquals(true, service["failed"])
        assertEquals(4, query("SELECT * FROM service_context WHERE service_id = :id", "id" to service["id"]).size)
        assertEquals(listOf("COMPLETED", "COMPLETED"), reportStates().map { it["processing_status"] })
        assertEquals(setOf(build["id"]), reportStates().map { it["service_build_id"] }.toSet())
    }

    @Test
    fun `a failing report marks itself and its group, and blocks later reports of the group`() {
        val good = report(ServiceBuildReportType.TEST)
        // A blank config path makes this report fail inside processReportGroup.
        val bad = report(ServiceBuildReportType.MOCK, configPath = " ")
        val failure = assertThrows<ServiceBuildReportException> { processor.processReportGroup(key) }
        // handleProcessingFailure writes the failure messages onto the reports of the key.
        processor.handleProcessingFailure(key, failure)

        assertEquals(0, query("SELECT * FROM service_build").size)
        val states = reportStates()
        assertEquals("Not processed because service build report id=${bad.id} failed during processing", states[0]["failure_message"])
        // The failing report gets the group-wide message, while its sibling gets the not-processed
        // one.
        assertTrue((states[1]["failure_message"] as String).startsWith("One of the build reports: ${bad.id} submitted for this build b1 failed"))
        // Consecutive ids confirm that states[0] is the good report and states[1] the bad one.
        assertEquals(good.id + 1, bad.id)

        report(ServiceBuildReportType.TEST)
        // A later report of a failed group does not throw; it is marked with a message about the
        // earlier failure.
        processor.processReportGroup(key)
        assertEquals("One or more previous reports for this build failed during processing", reportStates()[2]["failure_message"])
        // Any exception type marks every report of the key FAILED.
        processor.handleProcessingFailure(key, IllegalStateException("boom"))
        assertEquals(listOf("FAILED"), reportStates().map { it["processing_status"] }.distinct())
    }
}
