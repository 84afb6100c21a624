/*
 * Records up to which dump id usage has been synced.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component

/**
 * Spring component that writes one sync marker per call.
 */
@Component
class UsageSyncService(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    fun syncUsage(maxDumpId: Long) {
        // Each call adds a new row instead of updating an existing one. synced_at comes from the
        // database clock with microsecond precision, not from the JVM.
        jdbcTemplate.update(
            "INSERT INTO org_usage_sync (max_dump_id, synced_at) VALUES (:maxDumpId, CURRENT_TIMESTAMP(6))",
            mapOf("maxDumpId" to maxDumpId),
        )
    }
}
