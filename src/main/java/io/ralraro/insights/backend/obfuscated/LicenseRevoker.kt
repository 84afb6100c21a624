/*
 * Revokes the licences that users hold in an organization.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component
import java.sql.Timestamp
import java.time.Instant

@Component
class LicenseRevoker(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    /**
     * Returns the licences this call revoked; those revoked before are left as they are.
     */
    fun revokeLicenses(organizationId: String, performedBy: User, userIds: List<Long>, now: DateTime): List<License> {
        // Returning early avoids running the query with an empty IN list.
        if (userIds.isEmpty()) return emptyList()
        val params = mapOf("organizationId" to organizationId, "userIds" to userIds)
        // The Licenses are built with revokedAt set to now and revokedBy set to the performer
        // before the update runs, so the returned objects already show the values the update
        // writes. Only licences with revoked_at IS NULL are picked, so earlier revocations keep
        // their time and performer.
        val licenses = jdbcTemplate.query(
            "SELECT id, org_id, user_id, licensee FROM license " +
                "WHERE org_id = :organizationId AND user_id IN (:userIds) AND revoked_at IS NULL ORDER BY id",
            params,
        ) { rs, _ ->
            License(rs.getString("id"), rs.getString("org_id"), rs.getLong("user_id"), rs.getString("licensee"),
                Instant.ofEpochMilli(now.millis), performedBy.id)
        }
        // Nothing to update; the empty result list is returned as it is.
        if (licenses.isEmpty()) return licenses
        // The update targets the ids that were just read, not the user ids, so it changes only the
        // licences being returned.
        jdbcTemplate.update(
            "UPDATE license SET revoked_at = :now, revoked_by = :performedBy WHERE id IN (:ids)",
            mapOf("now" to Timestamp(now.millis), "performedBy" to performedBy.id, "ids" to licenses.map { it.id }),
        )
        return licenses
    }
}
