/*
 * An organization's contracts on one day and what they roll up to: one summary per operation, the
 * export rows, one summary per specification and the org-wide daily counts.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import java.time.Instant
import java.time.LocalDate

/**
 * One operation of one specification as one service provides or consumes it; count is its test
 * hits (PROVIDE) or stub uses (CONSUME).
 */
data class ContractOperation(
    val serviceKey: String,
    val specId: String,
    val mode: SpecMode,
    val method: String,
    val path: String,
    val responseCode: Int,
    val count: Long,
)

/**
 * One entry per specification; toOperationSummaries takes specPath from here by specId.
 */
data class ContractSpecification(val specId: String, val specPath: String?, val specType: String?, val protocol: String)

data class OperationSummary(
    val specId: String,
    val specPath: String?,
    val method: String,
    val path: String,
    val responseCode: Int,
    val provided: Boolean,
    val consumed: Boolean,
    val testCount: Long,
    val mockCount: Long,
) {
    /**
     * A provided operation whose tests never hit it (testCount 0) counts as provided but not as
     * tested; mocked follows the same rule for consumers and stub uses.
     */
    val tested: Boolean get() = provided && testCount > 0
    val mocked: Boolean get() = consumed && mockCount > 0
    /**
     * toOperationSummaries never builds a summary with both flags false, because SpecMode has only
     * two values and each group holds at least one operation, so the else branch only matters for
     * summaries built by hand.
     */
    val role: String get() = when {
        provided && consumed -> "PROVIDER_CONSUMER"
        provided -> "PROVIDER_ONLY"
        else -> "CONSUMER_ONLY"
    }
}

/**
 * The same fields as an OperationSummary, with the role flattened to its string and no specPath or
 * flags.
 */
data class OperationsExportRow(
    val specId: String,
    val method: String,
    val path: String,
    val responseCode: Int,
    val role: String,
    val testCount: Long,
    val mockCount: Long,
)

/**
 * The three role counts cover disjoint cases and add up to totalOperationsCount; tested and mocked
 * overlap with them.
 */
data class OrgSpecSummary(
    val specId: String,
    val specPath: String?,
    val testedOperationsCount: Int,
    val providerOnlyOperationsCount: Int,
    val providerConsumerOperationsCount: Int,
    val consumerOnlyOperationsCount: Int,
    val mockedOperationsCount: Int,
    val totalOperationsCount: Int,
    val computedAt: Instant,
)

data class OrgContractSnapshot(
    val org: String,
    val date: LocalDate,
    val operations: List<ContractOperation>,
    val contracts: List<ContractSpecification>,
    val latestBuildTsConsidered: Instant?,
) {
    /**
     * Operations from different services and modes merge when spec, method (case ignored), exact
     * path and response code match. Example: A PROVIDE GET /x 200 count 5, B CONSUME get /x 200
     * count 2 and C CONSUME GET /x 200 count 3 give one summary with provided and consumed true,
     * testCount 5, mockCount 5, role PROVIDER_CONSUMER. Paths are compared as written, so /x and
     * /x/ stay separate.
     */
    fun toOperationSummaries(): List<OperationSummary> {
        // If two contracts share a specId the later one's path wins; a spec with no contract entry
        // gets a null specPath.
        val specPaths = contracts.associate { it.specId to it.specPath }
        // A list works as a composite key because lists compare element by element; groupBy keeps
        // first-seen order.
        return operations.groupBy { listOf(it.specId, it.method.uppercase(), it.path, it.responseCode) }
            .map { (_, sameOperation) ->
                val first = sameOperation.first()
                val providers = sameOperation.filter { it.mode == SpecMode.PROVIDE }
                val consumers = sameOperation.filter { it.mode == SpecMode.CONSUME }
                OperationSummary(
                    specId = first.specId,
                    specPath = specPaths[first.specId],
                    method = first.method.uppercase(),
                    path = first.path,
                    responseCode = first.responseCode,
                    provided = providers.isNotEmpty(),
                    consumed = consumers.isNotEmpty(),
                    testCount = providers.sumOf { it.count },
                    mockCount = consumers.sumOf { it.count },
                )
            }
    }
}

/**
 * One row per summary, in the same order.
 */
fun List<OperationSummary>.toOperationsExportRows(): List<OperationsExportRow> = map {
    OperationsExportRow(it.specId, it.method, it.path, it.responseCode, it.role, it.testCount, it.mockCount)
}

/**
 * All summaries of one specId got their specPath from the same map lookup, so taking it from the
 * first is enough. Example: three summaries of one spec, roles PROVIDER_ONLY (testCount 4),
 * PROVIDER_CONSUMER (testCount 0, mockCount 2) and CONSUMER_ONLY (mockCount 0) give tested 1,
 * providerOnly 1, providerConsumer 1, consumerOnly 1, mocked 1, total 3.
 */
fun rollUpToSpecSummaries(summaries: List<OperationSummary>, nowUtc: Instant): List<OrgSpecSummary> =
    summaries.groupBy { it.specId }.map { (specId, operations) ->
        OrgSpecSummary(
            specId = specId,
            specPath = operations.first().specPath,
            testedOperationsCount = operations.count { it.tested },
            providerOnlyOperationsCount = operations.count { it.provided && !it.consumed },
            providerConsumerOperationsCount = operations.count { it.provided && it.consumed },
            consumerOnlyOperationsCount = operations.count { !it.provided && it.consumed },
            mockedOperationsCount = operations.count { it.mocked },
            totalOperationsCount = operations.size,
            computedAt = nowUtc,
        )
    }

data class OrgDailyContractStats(
    val organizationId: String,
    val testedOperationsCount: Int,
    val providerOnlyOperationsCount: Int,
    val providerConsumerOperationsCount: Int,
    val consumerOnlyOperationsCount: Int,
    val mockedOperationsCount: Int,
    val totalOperationsCount: Int,
) {
    companion object {
        /**
         * The sums over the org's specifications; null when it has none.
         */
        fun from(org: String, specSummaries: List<OrgSpecSummary>): OrgDailyContractStats? {
            if (specSummaries.isEmpty()) return null
            // Each field is summed separately across specifications, so the role sums still add up
            // to the summed total.
            return OrgDailyContractStats(
                organizationId = org,
                testedOperationsCount = specSummaries.sumOf { it.testedOperationsCount },
                providerOnlyOperationsCount = specSummaries.sumOf { it.providerOnlyOperationsCount },
                providerConsumerOperationsCount = specSummaries.sumOf { it.providerConsumerOperationsCount },
                consumerOnlyOperationsCount = specSummaries.sumOf { it.consumerOnlyOperationsCount },
                mockedOperationsCount = specSummaries.sumOf { it.mockedOperationsCount },
                totalOperationsCount = specSummaries.sumOf { it.totalOperationsCount },
            )
        }
    }
}

/**
 * The daily counts plus the snapshot date and the newest service timestamp the snapshot read,
 * which is null when no service matched.
 */
data class OrgDailyStats(
    val organizationId: String,
    val date: LocalDate,
    val testedOperationsCount: Int,
    val providerOnlyOperationsCount: Int,
    val providerConsumerOperationsCount: Int,
    val consumerOnlyOperationsCount: Int,
    val mockedOperationsCount: Int,
    val totalOperationsCount: Int,
    val snapshotUsedMaxBuildTs: Instant?,
    val computedAt: Instant,
)

/**
 * The counts ContractsOverviewService.fetch derives from the services it loads.
 */
data class ContractsOverview(val servicesCount: Int, val specificationsCount: Int, val operationsCount: Int)
