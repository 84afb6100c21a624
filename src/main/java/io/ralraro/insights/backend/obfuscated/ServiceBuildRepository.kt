/*
 * Stores service builds; getOrCreate keeps one build per correlation key.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.springframework.data.jdbc.repository.query.Modifying
import org.springframework.data.jdbc.repository.query.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component

interface ServiceBuildRepository : CrudRepository<ServiceBuild, Long> {
    /**
     * The build of the same org and repo that came just before the given one.
     */
    @Query("SELECT * FROM service_build WHERE org_id = :orgId AND repo_id = :repoId AND id < :id ORDER BY id DESC LIMIT 1")
    fun findPreviousBuild(orgId: String, repoId: String, id: Long): ServiceBuild?

    @Modifying
    @Query(
        "UPDATE service_build SET project_id = :projectId " +
            "WHERE org_id = :orgId AND repo_id = :repoId AND project_id = repo_id AND id < :buildId"
    )
    fun backfillProjectId(orgId: String, repoId: String, projectId: String, buildId: Long): Int
}

@Component
class ServiceBuildCreator(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val serviceBuildRepository: ServiceBuildRepository,
) {
    /**
     * Returns the id of the build stored under the build's key, saving the build when there is
     * none yet.
     */
    fun getOrCreate(build: ServiceBuild): Long {
        val key = build.key
        val existing = jdbcTemplate.queryForList(
            "SELECT id FROM service_build WHERE key_org_id = :orgId AND key_repo_id = :repoId " +
                "AND key_project_id = :projectId AND key_build_id = :buildId AND key_run_attempt = :runAttempt",
            mapOf(
                "orgId" to key.orgId, "repoId" to key.repoId, "projectId" to key.projectId,
                "buildId" to key.buildId, "runAttempt" to key.runAttempt,
            ),
            Long::class.java,
        ).firstOrNull()
        return existing ?: serviceBuildRepository.save(build).id
    }
}
