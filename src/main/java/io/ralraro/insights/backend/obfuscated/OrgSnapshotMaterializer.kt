/*
 * Rebuilds one day's contract statistics for each organisation from snapshot data and stores them.
 * The date-level method lists the organisations that have snapshot data for the date, then runs
 * the per-organisation method for each. The per-organisation method builds a snapshot, turns it
 * into operation summaries, export rows, per-spec roll-ups and org-wide counts, and saves them all
 * in one transaction. For the current UTC day it also refreshes the contracts overview.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgContractSnapshot
import io.ralraro.insights.backend.internal.models.domain.OrgDailyContractStats
import io.ralraro.insights.backend.internal.models.domain.OrgDailyStats
import io.ralraro.insights.backend.internal.models.domain.rollUpToSpecSummaries
import io.ralraro.insights.backend.internal.models.domain.toOperationsExportRows
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionTemplate

@Service
@Qualifier("ralraro.OrgSnapshotMaterializer")
class OrgSnapshotMaterializer(
    private val orgDailyStatsStore: OrgDailyStatsStore,
    private val specSummaryStore: OrgSpecSummaryStore,
    private val operationsExportStore: OrgOperationsExportStore,
    private val contractSnapshotSource: ContractSnapshotSource,
    private val contractsOverviewService: ContractsOverviewService,
    private val transactionTemplate: TransactionTemplate,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Each organisation gets its own transaction. An exception for one organisation stops the
     * loop, and the organisations already processed stay committed. The return value is the number
     * of organisations listed, including any that the early return skipped.
     */
    fun materializeDate(date: LocalDate, nowUtc: Instant): Int {
        val orgIds = contractSnapshotSource.listOrgIds(date)
        orgIds.forEach { orgId ->
            materializeOrg(orgId, date, nowUtc)
        }
        logger.info("Materialized org_daily_stats for date={} rows={}", date, orgIds.size)
        return orgIds.size
    }

    fun materializeOrg(org: String, date: LocalDate, nowUtc: Instant) {
        // Inside executeWithoutResult, an unchecked exception rolls back every write below, so the
        // summaries, export rows and daily stats are saved together or not at all.
        transactionTemplate.executeWithoutResult { status ->
            val snapshot = buildSnapshot(date, org)
            val operationSummaries = snapshot.toOperationSummaries()
            val operationRows = operationSummaries.toOperationsExportRows()
            val specSummaries = rollUpToSpecSummaries(operationSummaries, nowUtc)
            val stats = OrgDailyContractStats.from(org, specSummaries)
            val latestBuildTs = snapshot.latestBuildTsConsidered
            // Nothing to materialize when there are neither stats nor any build considered
            if (stats == null && latestBuildTs == null) {
                return@executeWithoutResult
            }

            // Reaching this point means stats or a build timestamp exists. If stats is null, the
            // daily row is still written, with zero counts.
            specSummaryStore.replace(org, date, specSummaries)
            operationsExportStore.replace(org, date, operationRows, latestBuildTs, nowUtc)
            orgDailyStatsStore.save(
                buildDailyStats(
                    org = org,
                    date = date,
                    nowUtc = nowUtc,
                    stats = stats,
                    latestBuildTs = latestBuildTs
                )
            )

            // The date is compared in UTC. A run at 00:10 UTC treats the new UTC day as today even
            // if the local clock still shows the previous day. Without a build timestamp there is
            // nothing to fetch the overview against.
            if (date == nowUtc.atZone(ZoneOffset.UTC).toLocalDate() && latestBuildTs != null) {
                val overview = contractsOverviewService.fetch(org, latestBuildTs, null)
                contractsOverviewService.store(org, overview, latestBuildTs, nowUtc)
            }
        }
    }

    private fun buildDailyStats(
        org: String,
        date: LocalDate,
        nowUtc: Instant,
        stats: OrgDailyContractStats?,
        latestBuildTs: Instant?,
    ): OrgDailyStats {
        // Each missing count becomes 0, so an organisation with a build but no stats still gets a
        // complete row.
        return orgDailyStatsStore.createStats(
            organizationId = org,
            date = date,
            testedOperationsCount = stats?.testedOperationsCount ?: 0,
            providerOnlyOperationsCount = stats?.providerOnlyOperationsCount ?: 0,
            providerConsumerOperationsCount = stats?.providerConsumerOperationsCount ?: 0,
            consumerOnlyOperationsCount = stats?.consumerOnlyOperationsCount ?: 0,
            mockedOperationsCount = stats?.mockedOperationsCount ?: 0,
            totalOperationsCount = stats?.totalOperationsCount ?: 0,
            snapshotUsedMaxBuildTs = latestBuildTs,
            computedAt = nowUtc
        )
    }

    /**
     * buildVersion defaults to null, and materializeOrg never passes it. The three reads use the
     * same arguments and run in the caller's transaction.
     */
    private fun buildSnapshot(date: LocalDate, org: String, buildVersion: String? = null): OrgContractSnapshot {

        // This can be null. Together with null stats, that makes materializeOrg skip the
        // organisation.
        val snapshotUsedMaxBuildTs = contractSnapshotSource.latestBuildTs(date, org, buildVersion)
        val operations = contractSnapshotSource.fetchOperations(date, org, buildVersion)
        val contracts = contractSnapshotSource.fetchContracts(date, org, buildVersion)

        return OrgContractSnapshot(
            org,
            date,
            operations,
            contracts,
            snapshotUsedMaxBuildTs
        )
    }
}
