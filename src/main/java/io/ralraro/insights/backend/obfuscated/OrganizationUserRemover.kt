/*
 * Loads organizations and removes their members by email.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component
import java.sql.Timestamp
import java.time.Instant

@Component
class OrganizationUserRemover(private val jdbcTemplate: NamedParameterJdbcTemplate) {

    enum class RemovalStatus { REMOVED, NOT_MEMBER, USER_NOT_FOUND }

    /**
     * status and user are private and read through functions, but as constructor properties they
     * still take part in equals, hashCode and toString.
     */
    data class UserRemovalOutcome(val email: String, private val status: RemovalStatus, private val user: User?) {
        fun status(): RemovalStatus = status
        fun user(): User? = user
    }

    /**
     * Throws EmptyResultDataAccessException when there is no such organization.
     */
    fun findOrganization(organizationId: String): Organization =
        jdbcTemplate.queryForObject(
            "SELECT id, name, scim_enabled FROM organization WHERE id = :id", mapOf("id" to organizationId),
        ) { rs, _ -> Organization(rs.getString("id"), rs.getString("name"), rs.getBoolean("scim_enabled")) }!!

    /**
     * One outcome per email, in the given order; a removed membership keeps its removal time.
     */
    fun removeUsers(organizationId: String, emails: List<String>, nowUtc: Instant): List<UserRemovalOutcome> =
        emails.map { email ->
            val user = jdbcTemplate.query(
                "SELECT id, email FROM app_user WHERE email = :email", mapOf("email" to email),
            ) { rs, _ -> User(rs.getLong("id"), rs.getString("email")) }.firstOrNull()
                ?: return@map UserRemovalOutcome(email, RemovalStatus.USER_NOT_FOUND, null)
            // Only memberships that are still active (removed_at IS NULL) are updated, so a second
            // call for the same email gives NOT_MEMBER. If several app_user rows share the email,
            // only the first row returned is used.
            val removed = jdbcTemplate.update(
                "UPDATE organization_member SET removed_at = :nowUtc " +
                    "WHERE organization_id = :organizationId AND user_id = :userId AND removed_at IS NULL",
                mapOf("nowUtc" to Timestamp.from(nowUtc), "organizationId" to organizationId, "userId" to user.id),
            )
            // Any updated row counts as REMOVED; zero rows means the user exists but had no active
            // membership in the organization.
            UserRemovalOutcome(email, if (removed > 0) RemovalStatus.REMOVED else RemovalStatus.NOT_MEMBER, user)
        }
}
