/*
 * Checks OrganizationUserRemovalService.removeCollaborators against two organizations set up
 * before each test: a plain one with users 1 and 2 as members, and a SCIM one with user 1. Each
 * email gets a RemovalStatus in input order. Licences are revoked only for removed members within
 * the named organization. Removal sets removed_at rather than deleting the membership.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.BackendTest
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.obfuscated.OrganizationUserRemover.RemovalStatus
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired

class OrganizationUserRemovalServiceTest : BackendTest() {
    @Autowired lateinit var removalService: OrganizationUserRemovalService

    private val admin = User(99, "admin@example.test")

    @BeforeEach
    fun members() {
        listOf(
            "INSERT INTO organization (id, name, scim_enabled) VALUES ('org', 'Org', FALSE), ('scim', 'Scim', TRUE)",
            "INSERT INTO app_user (id, email) VALUES (1, 'a@example.test'), (2, 'b@example.test'), (3, 'c@example.test')",
            "INSERT INTO organization_member (organization_id, user_id) VALUES ('org', 1), ('org', 2), ('scim', 1)",
            "INSERT INTO license (id, org_id, user_id) VALUES ('la', 'org', 1), ('lb', 'org', 2), ('lc', 'org', 3), ('ls', 'scim', 1)",
        ).forEach { jdbc.update(it, emptyMap<String, Any>()) }
    }

    @Test
    fun `removes members by email and revokes only their licences in that organization`() {
        val emails = listOf("a@example.test", "b@example.test", "c@example.test", "nobody@example.test")
        val result = removalService.removeCollaborators("org", emails, admin)

        assertEquals(listOf(RemovalStatus.REMOVED, RemovalStatus.REMOVED, RemovalStatus.NOT_MEMBER, RemovalStatus.USER_NOT_FOUND),
            result.userRemovalOutcomes.map { it.status() })
        assertEquals(listOf("la", "lb"), result.revokedLicenses.map { it.id })
        // revoked_by holds the id of the acting user, 99 here. lc stays active because user 3 is
        // not a member, and ls belongs to the SCIM organization.
        assertEquals(listOf("la", "lb"), query("SELECT id FROM license WHERE revoked_by = 99 ORDER BY id").map { it["id"] })
        assertEquals(2, query("SELECT * FROM organization_member WHERE organization_id = 'org' AND removed_at IS NOT NULL").size)
        // A member already marked removed counts as NOT_MEMBER on a second call.
        assertEquals(RemovalStatus.NOT_MEMBER, removalService.removeCollaborators("org", listOf("a@example.test"), admin).userRemovalOutcomes.single().status())
    }

    @Test
    fun `a SCIM organization refuses removal of anyone but accepts an empty list`() {
        // The refusal happens before any membership is touched, as the next line checks.
        assertThrows<BulkRemovalNotAllowedException> { removalService.removeCollaborators("scim", listOf("a@example.test"), admin) }
        assertEquals(0, query("SELECT * FROM organization_member WHERE removed_at IS NOT NULL").size)
        // An empty list passes the SCIM check and revokes nothing.
        assertEquals(0, removalService.removeCollaborators("scim", emptyList(), admin).revokedLicenses.size)
    }
}
