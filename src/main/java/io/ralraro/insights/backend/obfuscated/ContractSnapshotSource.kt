/*
 * Reads an organization's contracts as of the end of a day from the services that service-build
 * processing saved: the newest service of each repo and project counts.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ContractOperation
import io.ralraro.insights.backend.internal.models.domain.ContractSpecification
import io.ralraro.insights.backend.internal.models.domain.Service
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component
import java.sql.Timestamp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Component
class ContractSnapshotSource(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val serviceRepository: ServiceRepository,
) {
    /**
     * Takes every org with a service created before the next day's UTC midnight, whatever its
     * build version, sorted by id.
     */
    fun listOrgIds(date: LocalDate): List<String> =
        jdbcTemplate.queryForList(
            "SELECT DISTINCT org_id FROM service WHERE created_ts < :nextDay ORDER BY org_id",
            mapOf("nextDay" to Timestamp.from(nextDay(date))),
            String::class.java,
        )

    /**
     * Null when no service matches, for example when buildVersion names no build of the org.
     */
    fun latestBuildTs(date: LocalDate, org: String, buildVersion: String?): Instant? =
        services(date, org, buildVersion).maxOfOrNull { it.createdTs }

    /**
     * One ContractOperation per service, specification and operation, with no merging; merging
     * happens in OrgContractSnapshot.toOperationSummaries. Services are keyed as
     * "repoId/projectId".
     */
    fun fetchOperations(date: LocalDate, org: String, buildVersion: String?): List<ContractOperation> =
        services(date, org, buildVersion).flatMap { service ->
            service.specifications.flatMap { spec ->
                spec.operations.map { operation ->
                    ContractOperation(
                        serviceKey = "${service.repoId}/${service.projectId}",
                        specId = spec.specId,
                        mode = spec.mode,
                        method = operation.method,
                        path = operation.path,
                        responseCode = operation.responseCode,
                        count = operation.count,
                    )
                }
            }
        }

    /**
     * distinctBy keeps the first specification met for each specId, so its path and type come from
     * whichever service was listed first.
     */
    fun fetchContracts(date: LocalDate, org: String, buildVersion: String?): List<ContractSpecification> =
        services(date, org, buildVersion).flatMap { it.specifications }
            .map { ContractSpecification(it.specId, it.specPath, it.specType, it.protocol) }
            .distinctBy { it.specId }

    /**
     * A buildVersion keeps only the services of builds with that build id.
     */
    private fun services(date: LocalDate, org: String, buildVersion: String?): List<Service> {
        // The cut-off is one microsecond before the next day's UTC midnight, the last instant of
        // the date at that precision. Every public method runs this query again, so services saved
        // between calls can make them disagree.
        val services = serviceRepository.findServicesAsOf(org, nextDay(date).minusNanos(1000), null, true)
        if (buildVersion == null) return services
        // buildVersion is matched against service_build.build_id, and services are then kept by
        // their serviceBuildId.
        val buildIds = jdbcTemplate.queryForList(
            "SELECT id FROM service_build WHERE org_id = :org AND build_id = :buildVersion",
            mapOf("org" to org, "buildVersion" to buildVersion),
            Long::class.java,
        ).toSet()
        return services.filter { it.serviceBuildId in buildIds }
    }

    /**
     * Midnight UTC at the start of the day after date, used as an exclusive upper bound.
     */
    private fun nextDay(date: LocalDate): Instant = date.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
}
