/*
 * Immutable record of one service build's covered-test and mock counts, tied to its org, optional
 * license, origin, time and protocol.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.Instant
import java.util.UUID

data class LegacyServiceBuildUsageAggregate(
    val serviceBuildId: Long,
    val orgId: String,
    val licenseId: UUID?,
    val sourceIp: String,
    val buildTs: Instant,
    val protocol: String,
    val coveredTestCount: Long,
    val mockCount: Long,
)
