/*
 * Removes collaborators from an organisation by email and revokes the licenses of the users who
 * were actually removed. Both steps run in one transaction. Any non-empty removal is refused when
 * SCIM provisioning is enabled. The result bundles the organisation, the per-email removal
 * outcomes and the revoked licenses.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OrganizationUserRemovalService")
class OrganizationUserRemovalService(
    private val userRemover: OrganizationUserRemover,
    private val licenseRevoker: LicenseRevoker
) {

    data class RemovalAndRevocationResult(
        val organization: Organization,
        val userRemovalOutcomes: List<OrganizationUserRemover.UserRemovalOutcome>,
        val revokedLicenses: List<License>,
    )

    @Transactional
    fun removeCollaborators(
        organizationId: String,
        emails: List<String>,
        user: User,
        time: DateTime = DateTime.now(),
    ): RemovalAndRevocationResult {
        /**
         * The organisation is loaded first so the SCIM check can reject the request before any
         * user is removed.
         */
        val organization = userRemover.findOrganization(organizationId)
        ensureBulkRemovalAllowed(organization, emails)

        val removalOutcomes = userRemover.removeUsers(
            organizationId = organizationId,
            emails = emails,
            nowUtc = java.time.Instant.ofEpochMilli(time.millis)
        )
        /**
         * Only REMOVED outcomes with a non-null user id are kept. Duplicates are dropped, so
         * outcomes [REMOVED u1, REMOVED u1, another status] give [u1], and that user's licenses
         * are revoked once.
         */
        val removedUserIds = removalOutcomes
            .asSequence()
            .filter { it.status() == OrganizationUserRemover.RemovalStatus.REMOVED }
            .mapNotNull { it.user()?.id }
            .distinct()
            .toList()

        val revokedAndNotified = licenseRevoker.revokeLicenses(
            organizationId = organizationId,
            performedBy = user,
            userIds = removedUserIds,
            now = time
        )

        return RemovalAndRevocationResult(
            organization = organization,
            userRemovalOutcomes = removalOutcomes,
            revokedLicenses = revokedAndNotified
        )
    }

    /**
     * An empty email list passes even with SCIM enabled. The exception is thrown before
     * removeUsers runs, so nothing is changed.
     */
    private fun ensureBulkRemovalAllowed(organization: Organization, emails: List<String>) {
        if (emails.isNotEmpty() && organization.hasScimEnabled()) {
            throw BulkRemovalNotAllowedException(
                "Bulk collaborator removal is disabled when SCIM provisioning is enabled for the organization"
            )
        }
    }
}
