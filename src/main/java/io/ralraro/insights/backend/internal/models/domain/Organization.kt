/*
 * Organizations, their users and the licences issued to those users.
 */
package io.ralraro.insights.backend.internal.models.domain

import java.time.Instant

data class Organization(val id: String, val name: String, val scimEnabled: Boolean) {
    fun hasScimEnabled(): Boolean = scimEnabled
}

data class User(val id: Long, val email: String)

data class License(
    val id: String,
    val orgId: String,
    val userId: Long?,
    val licensee: String?,
    val revokedAt: Instant?,
    val revokedBy: Long?,
)
