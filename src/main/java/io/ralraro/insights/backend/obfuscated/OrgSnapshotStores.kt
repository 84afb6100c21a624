/*
 * Stores what the daily org snapshot produces; each store replaces an org's rows for the day.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ContractsOverview
import io.ralraro.insights.backend.internal.models.domain.OperationsExportRow
import io.ralraro.insights.backend.internal.models.domain.OrgDailyStats
import io.ralraro.insights.backend.internal.models.domain.OrgSpecSummary
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDate

@Component
class OrgSpecSummaryStore(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    /**
     * Deletes the org's rows for the date, then inserts one row per summary; an empty list just
     * clears the day, and running it again with the same input leaves the same rows.
     */
    fun replace(org: String, date: LocalDate, specSummaries: List<OrgSpecSummary>) {
        // The LocalDate is bound directly to snapshot_date, so the delete matches exactly the rows
        // that the inserts below write.
        jdbcTemplate.update(
            "DELETE FROM org_spec_summary WHERE org_id = :org AND snapshot_date = :date",
            mapOf("org" to org, "date" to date),
        )
        // One INSERT statement per summary, so the number of statements grows with the number of
        // specifications.
        specSummaries.forEach { summary ->
            jdbcTemplate.update(
                "INSERT INTO org_spec_summary (org_id, snapshot_date, spec_id, spec_path, tested_operations_count, " +
                    "provider_only_operations_count, provider_consumer_operations_count, consumer_only_operations_count, " +
                    "mocked_operations_count, total_operations_count, computed_at) VALUES (:org, :date, :specId, :specPath, " +
                    ":tested, :providerOnly, :providerConsumer, :consumerOnly, :mocked, :total, :computedAt)",
                mapOf(
                    "org" to org, "date" to date, "specId" to summary.specId, "specPath" to summary.specPath,
                    "tested" to summary.testedOperationsCount, "providerOnly" to summary.providerOnlyOperationsCount,
                    "providerConsumer" to summary.providerConsumerOperationsCount,
                    "consumerOnly" to summary.consumerOnlyOperationsCount, "mocked" to summary.mockedOperationsCount,
                    "total" to summary.totalOperationsCount, "computedAt" to Timestamp.from(summary.computedAt),
                ),
            )
        }
    }
}

@Component
class OrgOperationsExportStore(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    /**
     * latestBuildTs and nowUtc are the same for every row of one call; a null latestBuildTs is
     * stored as NULL.
     */
    fun replace(org: String, date: LocalDate, rows: List<OperationsExportRow>, latestBuildTs: Instant?, nowUtc: Instant) {
        // Clearing first means rows left over from an earlier run for the same day do not stay
        // next to the new ones.
        jdbcTemplate.update(
            "DELETE FROM org_operations_export WHERE org_id = :org AND snapshot_date = :date",
            mapOf("org" to org, "date" to date),
        )
        rows.forEach { row ->
            jdbcTemplate.update(
                "INSERT INTO org_operations_export (org_id, snapshot_date, spec_id, method, path, response_code, role, " +
                    "test_count, mock_count, latest_build_ts, computed_at) VALUES (:org, :date, :specId, :method, :path, " +
                    ":responseCode, :role, :testCount, :mockCount, :latestBuildTs, :computedAt)",
                mapOf(
                    "org" to org, "date" to date, "specId" to row.specId, "method" to row.method, "path" to row.path,
                    "responseCode" to row.responseCode, "role" to row.role, "testCount" to row.testCount,
                    "mockCount" to row.mockCount, "latestBuildTs" to latestBuildTs?.let(Timestamp::from),
                    "computedAt" to Timestamp.from(nowUtc),
                ),
            )
        }
    }
}

@Component
class OrgDailyStatsStore(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    /**
     * Only builds the value object and writes nothing; pass the result to save to store it.
     */
    fun createStats(
        organizationId: String,
        date: LocalDate,
        testedOperationsCount: Int,
        providerOnlyOperationsCount: Int,
        providerConsumerOperationsCount: Int,
        consumerOnlyOperationsCount: Int,
        mockedOperationsCount: Int,
        totalOperationsCount: Int,
        snapshotUsedMaxBuildTs: Instant?,
        computedAt: Instant,
    ) = OrgDailyStats(
        organizationId, date, testedOperationsCount, providerOnlyOperationsCount, providerConsumerOperationsCount,
        consumerOnlyOperationsCount, mockedOperationsCount, totalOperationsCount, snapshotUsedMaxBuildTs, computedAt,
    )

    fun save(stats: OrgDailyStats) {
        // REPLACE INTO deletes any existing row that clashes on a primary or unique key and then
        // inserts, so saving again for a key the table treats as unique overwrites that row rather
        // than adding another.
        jdbcTemplate.update(
            "REPLACE INTO org_daily_stats (org_id, stats_date, tested_operations_count, provider_only_operations_count, " +
                "provider_consumer_operations_count, consumer_only_operations_count, mocked_operations_count, " +
                "total_operations_count, snapshot_used_max_build_ts, computed_at) VALUES (:org, :date, :tested, " +
                ":providerOnly, :providerConsumer, :consumerOnly, :mocked, :total, :maxBuildTs, :computedAt)",
            mapOf(
                "org" to stats.organizationId, "date" to stats.date, "tested" to stats.testedOperationsCount,
                "providerOnly" to stats.providerOnlyOperationsCount,
                "providerConsumer" to stats.providerConsumerOperationsCount,
                "consumerOnly" to stats.consumerOnlyOperationsCount, "mocked" to stats.mockedOperationsCount,
                "total" to stats.totalOperationsCount, "maxBuildTs" to stats.snapshotUsedMaxBuildTs?.let(Timestamp::from),
                "computedAt" to Timestamp.from(stats.computedAt),
            ),
        )
    }
}

/**
 * How many services, specifications and operations an organization had at a build time.
 */
@Component
class ContractsOverviewService(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val serviceRepository: ServiceRepository,
) {
    /**
     * Counts come from the services that findServicesAsOf returns for the org at buildTs; specId
     * is passed on to that query unchanged.
     */
    fun fetch(org: String, buildTs: Instant, specId: String?): ContractsOverview {
        val services = serviceRepository.findServicesAsOf(org, buildTs, specId, true)
        val specifications = services.flatMap { it.specifications }
        // Specifications are counted by distinct specId, but operations are summed per service
        // specification without de-duplication. Example: two services that each hold the same spec
        // with 3 operations give servicesCount 2, specificationsCount 1 and operationsCount 6.
        return ContractsOverview(
            servicesCount = services.size,
            specificationsCount = specifications.map { it.specId }.distinct().size,
            operationsCount = specifications.sumOf { it.operations.size },
        )
    }

    /**
     * One row per org and build_ts when the table is keyed on those columns, with REPLACE INTO
     * overwriting on a clash; computed_at records when the row was written.
     */
    fun store(org: String, overview: ContractsOverview, buildTs: Instant, nowUtc: Instant) {
        jdbcTemplate.update(
            "REPLACE INTO org_contracts_overview (org_id, build_ts, services_count, specifications_count, " +
                "operations_count, computed_at) VALUES (:org, :buildTs, :services, :specifications, :operations, :computedAt)",
            mapOf(
                "org" to org, "buildTs" to Timestamp.from(buildTs), "services" to overview.servicesCount,
                "specifications" to overview.specificationsCount, "operations" to overview.operationsCount,
                "computedAt" to Timestamp.from(nowUtc),
            ),
        )
    }
}
