/*
 * Stores the build reports that are folded into service builds, grouped by their key.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceBuildKey
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReport
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository
import java.time.Instant

private const val BY_KEY = "org_id = :orgId AND repo_id = :repoId AND project_id = :projectId " +
    "AND build_id = :buildId AND run_attempt = :runAttempt"

interface ServiceBuildReportRepository : CrudRepository<ServiceBuildReport, Long> {
    /**
     * Ascending id gives a fixed order among the reports of one key.
     */
    @Query("SELECT * FROM service_build_report WHERE $BY_KEY ORDER BY id")
    fun findReportsByKey(orgId: String, repoId: String, projectId: String, buildId: String, runAttempt: String): List<ServiceBuildReport>

    /**
     * Unpacks the key into the five fields of the query method above.
     */
    fun findReportsByKey(key: ServiceBuildKey): List<ServiceBuildReport> =
        findReportsByKey(key.orgId, key.repoId, key.projectId, key.buildId, key.runAttempt)

    /**
     * EXISTS gives true as soon as one report of the key has FAILED status.
     */
    @Query("SELECT EXISTS (SELECT 1 FROM service_build_report WHERE $BY_KEY AND processing_status = 'FAILED')")
    fun hasFailedReport(orgId: String, repoId: String, projectId: String, buildId: String, runAttempt: String): Boolean

    fun hasFailedReport(key: ServiceBuildKey): Boolean =
        hasFailedReport(key.orgId, key.repoId, key.projectId, key.buildId, key.runAttempt)

    /**
     * Reports already marked failed keep their own message.
     */
    @Modifying
    @Query(
        "UPDATE service_build_report SET processing_status = 'FAILED', failure_message = :message " +
            "WHERE $BY_KEY AND processing_status <> 'FAILED'"
    )
    /**
     * Returns the number of reports changed; reports that already failed are not counted.
     */
    fun markGroupFailed(orgId: String, repoId: String, projectId: String, buildId: String, runAttempt: String, message: String?): Int

    fun markGroupFailed(key: ServiceBuildKey, message: String?): Int =
        markGroupFailed(key.orgId, key.repoId, key.projectId, key.buildId, key.runAttempt, message)

    /**
     * Unlike markGroupFailed, this overwrites the message even when the report has already failed.
     */
    @Modifying
    @Query("UPDATE service_build_report SET processing_status = 'FAILED', failure_message = :message WHERE id = :id")
    fun markReportFailed(id: Long, message: String?): Int

    /**
     * True when reports of the org and repo received before the timestamp still have the repo id
     * as their project id.
     */
    @Query(
        "SELECT EXISTS (SELECT 1 FROM service_build_report WHERE org_id = :orgId AND repo_id = :repoId " +
            "AND project_id = repo_id AND received_ts < :eventTimestamp)"
    )
    /**
     * The strict < leaves out reports received exactly at eventTimestamp.
     */
    fun needsProjectIdBackfill(orgId: String, repoId: String, eventTimestamp: Instant): Boolean

    @Modifying
    @Query(
        "UPDATE service_build_report SET project_id = :projectId WHERE org_id = :orgId AND repo_id = :repoId " +
            "AND project_id = repo_id AND received_ts < :eventTimestamp"
    )
    /**
     * Uses the same condition as needsProjectIdBackfill, so that check tells whether this would
     * change anything; returns the number of reports updated.
     */
    fun backfillProjectId(orgId: String, repoId: String, projectId: String, eventTimestamp: Instant): Int
}
