/*
 * Stores services with their specifications, operations and report contexts, and reads an
 * owner's services back as of a time or within a window. The owner is the organization id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceContext
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.jdbc.core.RowCallbackHandler
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.stereotype.Repository
import java.sql.Timestamp
import java.time.Instant

/**
 * Each read goes through loadServices, which builds services with their specifications and
 * operations from three queries. Each write is a separate statement, and no transaction is opened
 * in this class.
 */
@Repository
class ServiceRepository(private val jdbcTemplate: NamedParameterJdbcTemplate) {

    /**
     * Rows go in parent-first order: the service row, then each specification under the service's
     * new key, then each operation under its specification's new key. A child row cannot be
     * written before its parent's generated id is known. If one insert fails, the rows written
     * before it are not removed here.
     */
    fun saveService(service: Service): Long {
        // The generated key is written back onto the service before the specifications are
        // inserted, because their rows read service.id.
        service.id = insert(
            "INSERT INTO service (org_id, repo_id, project_id, service_build_id, failed, created_ts) " +
                "VALUES (:orgId, :repoId, :projectId, :serviceBuildId, :failed, :createdTs)",
            MapSqlParameterSource()
                .addValue("orgId", service.orgId).addValue("repoId", service.repoId)
                .addValue("projectId", service.projectId).addValue("serviceBuildId", service.serviceBuildId)
                .addValue("failed", service.failed).addValue("createdTs", Timestamp.from(service.createdTs)),
        )
        // Mode is stored by its enum name, which is what loadServices hands back to
        // SpecMode.valueOf.
        service.specifications.forEach { spec ->
            val specificationId = insert(
                "INSERT INTO service_specification (service_id, spec_id, spec_source_type, spec_repo_url, spec_branch, " +
                    "spec_path, spec_type, protocol, mode) VALUES (:serviceId, :specId, :specSourceType, :specRepoUrl, " +
                    ":specBranch, :specPath, :specType, :protocol, :mode)",
                MapSqlParameterSource()
                    .addValue("serviceId", service.id).addValue("specId", spec.specId)
                    .addValue("specSourceType", spec.specSourceType).addValue("specRepoUrl", spec.specRepoUrl)
                    .addValue("specBranch", spec.specBranch).addValue("specPath", spec.specPath)
                    .addValue("specType", spec.specType).addValue("protocol", spec.protocol)
                    .addValue("mode", spec.mode.name),
            )
            // Operations need no generated key, so a plain update is used for each of them.
            spec.operations.forEach { operation ->
                jdbcTemplate.update(
                    "INSERT INTO service_specification_operation (specification_id, method, path, response_code, count) " +
                        "VALUES (:specificationId, :method, :path, :responseCode, :count)",
                    mapOf(
                        "specificationId" to specificationId, "method" to operation.method, "path" to operation.path,
                        "responseCode" to operation.responseCode, "count" to operation.count,
                    ),
                )
            }
        }
        // The id returned is the same one now set on the passed service.
        return service.id
    }

    /**
     * If several services share the build id, the oldest by created_ts and then id is returned,
     * because of loadServices' ordering. A null specId loads all of its specifications.
     */
    fun findByServiceBuildId(serviceBuildId: Long): Service? =
        loadServices("s.service_build_id = :serviceBuildId", mapOf("serviceBuildId" to serviceBuildId), null).firstOrNull()

    /**
     * Only the failed flag changes, matched by service.id. The result is the number of rows
     * updated, so 0 means no service has that id.
     */
    fun updateFailed(service: Service): Int =
        jdbcTemplate.update("UPDATE service SET failed = :failed WHERE id = :id", mapOf("failed" to service.failed, "id" to service.id))

    /**
     * Writes one row per context, and nothing for an empty list. The report type is stored by its
     * enum name.
     */
    fun saveContexts(serviceId: Long, contexts: List<ServiceContext>) {
        contexts.forEach { context ->
            jdbcTemplate.update(
                "INSERT INTO service_context (service_id, service_build_report_id, report_type, metadata_json) " +
                    "VALUES (:serviceId, :reportId, :reportType, :metadataJson)",
                mapOf(
                    "serviceId" to serviceId, "reportId" to context.serviceBuildReportId,
                    "reportType" to context.reportType.name, "metadataJson" to context.metadataJson,
                ),
            )
        }
    }

    /**
     * Gives the project id to the org and repo's services up to the build that first brought it.
     */
    fun backfillProjectId(orgId: String, repoId: String, projectId: String, buildId: Long): Int =
        jdbcTemplate.update(
            "UPDATE service SET project_id = :projectId WHERE org_id = :orgId AND repo_id = :repoId " +
                "AND project_id = repo_id AND service_build_id <= :buildId",
            mapOf("orgId" to orgId, "repoId" to repoId, "projectId" to projectId, "buildId" to buildId),
        )

    /**
     * The owner's services created up to asOf; with latestOnly, only the newest one of each repo
     * and project. A specId narrows the specifications to that spec.
     */
    fun findServicesAsOf(owner: String, asOf: Instant, specId: String?, latestOnly: Boolean = false): List<Service> {
        // With latestOnly, a service is dropped when another service of the same org, repo and
        // project, created no later than asOf, is newer. Newer means a later created_ts, or the
        // same created_ts and a larger id, so exactly one service per group survives. Example: ids
        // 1 at 08:00 and 2 at 10:00 in the same group; asOf 12:00 keeps only 2, while asOf 09:00
        // keeps only 1, because 2 fails n.created_ts <= asOf.
        val latest = if (!latestOnly) "" else " AND NOT EXISTS (SELECT 1 FROM service n WHERE n.org_id = s.org_id " +
            "AND n.repo_id = s.repo_id AND n.project_id = s.project_id AND n.created_ts <= :asOf " +
            "AND (n.created_ts > s.created_ts OR (n.created_ts = s.created_ts AND n.id > s.id)))"
        // Only the fixed condition text is spliced into the SQL, and the values are bound as
        // parameters. A specId filter narrows the specifications only, so services without that
        // spec still come back with none.
        return loadServices(
            "s.org_id = :owner AND s.created_ts <= :asOf$latest",
            mapOf("owner" to owner, "asOf" to Timestamp.from(asOf)),
            specId,
        )
    }

    /**
     * The owner's services created from start up to, but not including, end.
     */
    fun findServicesBetween(owner: String, start: Instant, end: Instant, specId: String?): List<Service> =
        loadServices(
            "s.org_id = :owner AND s.created_ts >= :start AND s.created_ts < :end",
            mapOf("owner" to owner, "start" to Timestamp.from(start), "end" to Timestamp.from(end)),
            specId,
        )

    /**
     * The services created between start and end whose specifications or operations differ from
     * the service before them of the same repo and project; the first service of one counts as
     * changed.
     */
    fun findChangedServicesBetween(owner: String, start: Instant, end: Instant, specId: String?): List<Service> {
        // Loads everything before end, not only from start, so the service just before the window
        // is there to compare each group's first in-window service against.
        val services = loadServices(
            "s.org_id = :owner AND s.created_ts < :end",
            mapOf("owner" to owner, "end" to Timestamp.from(end)),
            specId,
        )
        // Each group keeps loadServices' created_ts, id order, so history[index - 1] is the
        // previous service. Example: r1 has T0 {GET /a 200} before start, T1 {GET /a 200} with
        // another count, and T2 {POST /a 201}. T1 is unchanged because counts are ignored, and T2
        // is kept. Groups are then merged by time and id.
        return services.groupBy { it.repoId to it.projectId }.values.flatMap { history ->
            history.filterIndexed { index, service ->
                !service.createdTs.isBefore(start) &&
                    (index == 0 || contractOf(history[index - 1]) != contractOf(service))
            }
        }.sortedWith(compareBy({ it.createdTs }, { it.id }))
    }

    /**
     * The contract maps each (specId, mode) to its set of (method, path, responseCode). Counts,
     * protocol and spec locations are left out, and sets make row order irrelevant. If two
     * specifications share a specId and mode, the later one replaces the earlier in the map.
     */
    private fun contractOf(service: Service) = service.specifications.associate { spec ->
        (spec.specId to spec.mode) to spec.operations.map { Triple(it.method, it.path, it.responseCode) }.toSet()
    }

    /**
     * Rebuilds full services from three queries (services, their specifications, their operations)
     * instead of one query per row. The result is ordered by created_ts, then id.
     */
    private fun loadServices(where: String, params: Map<String, Any>, specId: String?): List<Service> {
        val services = jdbcTemplate.query(
            "SELECT s.* FROM service s WHERE $where ORDER BY s.created_ts, s.id", params,
        ) { rs, _ ->
            Service(
                id = rs.getLong("id"),
                orgId = rs.getString("org_id"),
                repoId = rs.getString("repo_id"),
                projectId = rs.getString("project_id"),
                serviceBuildId = rs.getLong("service_build_id"),
                failed = rs.getBoolean("failed"),
                createdTs = rs.getTimestamp("created_ts").toInstant(),
            )
        }
        // Returning here keeps the next query from expanding an empty collection into an empty IN
        // list, which is not valid SQL.
        if (services.isEmpty()) return services
        // The map's keys are expanded by NamedParameterJdbcTemplate into the IN list, and its
        // values let each specification row find its parent.
        val servicesById = services.associateBy { it.id }
        // A null specId makes the first condition true, so every specification is loaded. Rows
        // come in id order, so each service lists them in insertion order. getValue cannot miss,
        // because every service_id was in the IN list.
        val specifications = jdbcTemplate.query(
            "SELECT * FROM service_specification WHERE service_id IN (:serviceIds) " +
                "AND (:specId IS NULL OR spec_id = :specId) ORDER BY id",
            mapOf("serviceIds" to servicesById.keys, "specId" to specId),
        ) { rs, _ ->
            ServiceSpecification(
                id = rs.getLong("id"),
                specId = rs.getString("spec_id"),
                specSourceType = rs.getString("spec_source_type"),
                specRepoUrl = rs.getString("spec_repo_url"),
                specBranch = rs.getString("spec_branch"),
                specPath = rs.getString("spec_path"),
                specType = rs.getString("spec_type"),
                protocol = rs.getString("protocol"),
                mode = SpecMode.valueOf(rs.getString("mode")),
                service = servicesById.getValue(rs.getLong("service_id")),
            )
        }
        // The !! holds because the row mapper above always sets the service.
        specifications.forEach { it.service!!.specifications.add(it) }
        // The same empty IN list guard: services whose specifications were all filtered out, or
        // that had none, are returned as they are.
        if (specifications.isEmpty()) return services
        // Specifications are keyed by their database id so that operation rows can be routed to
        // them.
        val specificationsById = specifications.associateBy { it.id }
        // The row callback adds each operation straight into its specification's set, with no
        // intermediate list, in operation id order.
        jdbcTemplate.query(
            "SELECT * FROM service_specification_operation WHERE specification_id IN (:specificationIds) ORDER BY id",
            mapOf("specificationIds" to specificationsById.keys),
            RowCallbackHandler { rs ->
            specificationsById.getValue(rs.getLong("specification_id")).operations.add(
                ServiceSpecificationOperation(
                    method = rs.getString("method"),
                    path = rs.getString("path"),
                    responseCode = rs.getInt("response_code"),
                    count = rs.getLong("count"),
                )
            )
        })
        // The same list from the first query is returned; its service objects were filled in place
        // by the two later queries.
        return services
    }

    /**
     * Runs one insert and returns the key the database generated for the "id" column.
     */
    private fun insert(sql: String, params: MapSqlParameterSource): Long {
        val keyHolder = GeneratedKeyHolder()
        jdbcTemplate.update(sql, params, keyHolder, arrayOf("id"))
        // key!! throws if the driver returned no generated key.
        return keyHolder.key!!.toLong()
    }
}
