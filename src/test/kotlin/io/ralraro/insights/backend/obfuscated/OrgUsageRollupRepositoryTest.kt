/*
 * Checks that OrgUsageRollupRepository.processUsage drains org_usage_dump into org_usage,
 * per-protocol daily stats, daily counts and cumulative totals. It then records the highest
 * drained dump id in org_usage_sync. Dump rows with the same org, time and labels merge by adding
 * their counts. Labels gain the lowercased, trimmed licensee of a license from the same org. A
 * second run adds onto the existing rows.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.BackendTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class OrgUsageRollupRepositoryTest : BackendTest() {
    @Autowired lateinit var rollup: OrgUsageRollupRepository

    /**
     * Product, metric and labels_hash are fixed, so rows differ only by org, time, protocol,
     * count, labels and license.
     */
    private fun dump(org: String, ts: String, protocol: String, count: Int, labels: String = "[]", license: String? = null) = jdbc.update(
        "INSERT INTO org_usage_dump (org_id, product, metric, protocol, ts, count, labels, labels_hash, license_id) " +
            "VALUES (:org, 'cli', 'tests', :protocol, :ts, :count, :labels, 'h', :license)",
        mapOf("org" to org, "protocol" to protocol, "ts" to ts, "count" to count, "labels" to labels, "license" to license),
    )

    @Test
    fun `dump rows roll up into usage, daily stats, counts and totals, and the watermark is synced`() {
        jdbc.update("INSERT INTO organization (id, name) VALUES ('o1', 'One'), ('o2', 'Two')", emptyMap<String, Any>())
        jdbc.update("INSERT INTO license (id, org_id, licensee) VALUES ('l1', 'o1', ' Acme '), ('l2', 'o2', 'Other')", emptyMap<String, Any>())
        dump("o1", "2026-12-01 10:00:00", "HTTP", 3)
        dump("o1", "2026-12-01 10:00:00", "HTTP", 2)
        // Labels ["b", "A"] plus the licensee ' Acme ' of l1 end up stored as ["a","acme","b"].
        dump("o1", "2026-12-01 11:00:00", "HTTP,KAFKA", 4, """["b", "A"]""", "l1")
        dump("o2", "2026-12-02 09:00:00", "GRPC", 5)
        // l1 belongs to o1, so this count of 7 appears in no o2 total.
        dump("o2", "2026-12-02 09:00:00", "GRPC", 7, license = "l1")
        // No organization has the id 'missing', so this row is dropped, yet it is still deleted
        // from the dump.
        dump("missing", "2026-12-02 09:00:00", "GRPC", 9)
        val lastId = query("SELECT MAX(id) AS id FROM org_usage_dump").single()["id"]

        rollup.processUsage()

        assertEquals(0, query("SELECT * FROM org_usage_dump").size)
        // The watermark equals the largest id present before the run, including the ids of dropped
        // rows.
        assertEquals(lastId, query("SELECT max_dump_id FROM org_usage_sync").single()["max_dump_id"])
        val usage = query("SELECT org_id, count, labels FROM org_usage ORDER BY id").map { "${it["org_id"]} ${it["count"]} ${it["labels"]}" }
        assertEquals(listOf("o1 5 []", "o1 4 [\"a\",\"acme\",\"b\"]", "o2 5 []").sorted(), usage.sorted())
        // The hash is recomputed over the comma-joined normalized labels and is not kept as 'h'.
        assertEquals(1, query("SELECT * FROM org_usage WHERE labels_hash = SHA2('a,acme,b', 256)").size)
        val stats = query("SELECT org_id, usage_date, protocol, count FROM org_usage_daily_stats")
            .map { "${it["org_id"]} ${it["usage_date"]} ${it["protocol"]} ${it["count"]}" }
        // HTTP,KAFKA splits into one row per protocol, and each row carries the full count of 4.
        assertEquals(listOf("o1 2026-12-01 HTTP 5", "o1 2026-12-01 HTTP 4", "o1 2026-12-01 KAFKA 4", "o2 2026-12-02 GRPC 5").sorted(), stats.sorted())
        // o1 totals 9 = 5 + 4, so the split protocols are counted once.
        assertEquals(listOf("o1 2026-12-01 9", "o2 2026-12-02 5"),
            query("SELECT * FROM org_usage_daily_counts ORDER BY org_id").map { "${it["org_id"]} ${it["usage_date"]} ${it["total_count"]}" })
        assertEquals(listOf(5L, 4L), query("SELECT cumulative_count FROM org_usage_daily_cumulative_total WHERE org_id = 'o1' ORDER BY cumulative_count DESC").map { it["cumulative_count"] })

        dump("o2", "2026-12-02 09:00:00", "GRPC", 1)
        rollup.processUsage()
        assertEquals(listOf(6L), query("SELECT count FROM org_usage WHERE org_id = 'o2'").map { it["count"] })
        assertEquals(listOf(6L), query("SELECT total_count FROM org_usage_daily_counts WHERE org_id = 'o2'").map { it["total_count"] })
    }

    @Test
    fun `an empty dump is a no-op`() {
        rollup.processUsage()
        assertEquals(0, query("SELECT * FROM org_usage_sync").size)
    }
}
