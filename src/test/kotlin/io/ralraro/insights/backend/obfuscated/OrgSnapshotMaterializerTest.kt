/*
 * Integration test of OrgSnapshotMaterializer on real processed builds. It checks the per-spec
 * summary, the daily stats, the operations export and the contracts overview for one day. It then
 * checks that a later rerun for the same date neither duplicates rows nor loses them.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.BackendTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.time.Instant
import java.time.LocalDate

class OrgSnapshotMaterializerTest : BackendTest() {
    /**
     * Injected from the context that BackendTest starts.
     */
    @Autowired lateinit var materializer: OrgSnapshotMaterializer

    /**
     * The day that is materialized; the builds below are placed in or outside it.
     */
    private val date = LocalDate.parse("2026-12-01")
    /**
     * Column order matches the order of the expected value lists below: tested, provider only,
     * provider and consumer, consumer only, mocked, total.
     */
    private val counts = "SELECT tested_operations_count, provider_only_operations_count, provider_consumer_operations_count, " +
        "consumer_only_operations_count, mocked_operations_count, total_operations_count"

    @Test
    fun `materializes each organization's latest contracts of the day and the overview for today`() {
        // r1's 08:00 build is superseded by the 10:00 build of the same repo and project, so PUT
        // /old should not appear in the results.
        processBuild("o1", "r1", "r1", Instant.parse("2026-12-01T08:00:00Z"), config("s1 PROVIDE" to listOf("PUT /old 200 1")))
        processBuild("o1", "r1", "r1", Instant.parse("2026-12-01T10:00:00Z"), config("s1 PROVIDE" to listOf("GET /a 200 3", "POST /a 201 0")))
        // The lowercase "get" must match the provider's GET /a for the operation to count as both
        // provided and consumed.
        processBuild("o1", "r2", "r2", Instant.parse("2026-12-01T11:00:00Z"), config("s1 CONSUME" to listOf("get /a 200 2", "DELETE /a 204 1")))
        // o2 has a build that day but no specifications, so it should still get all-zero stats.
        processBuild("o2", "r3", "r3", Instant.parse("2026-12-01T12:00:00Z"), config())
        // o3 builds only on the next day, so it falls outside date.
        processBuild("o3", "r4", "r4", Instant.parse("2026-12-02T12:00:00Z"), config())

        // 2 organizations are materialized: o1 and o2 have builds on date, and o3 does not.
        assertEquals(2, materializer.materializeDate(date, Instant.parse("2026-12-01T23:00:00Z")))

        // Tested is 1 (GET has count 3, POST has 0). Provider only is 1 (POST), both is 1 (GET),
        // consumer only is 1 (DELETE), mocked is 2 (GET and DELETE have consumer counts), and
        // total is 3.
        assertEquals(listOf(1, 1, 1, 1, 2, 3), query("$counts FROM org_spec_summary WHERE org_id = 'o1' AND spec_id = 's1'").single().values.toList())
        assertEquals(listOf(1, 1, 1, 1, 2, 3), query("$counts FROM org_daily_stats WHERE org_id = 'o1'").single().values.toList())
        assertEquals(listOf(0, 0, 0, 0, 0, 0), query("$counts FROM org_daily_stats WHERE org_id = 'o2'").single().values.toList())
        // test_count comes from the provider's counts and mock_count from the consumer's, so GET
        // shows 3 and 2.
        assertEquals(listOf("DELETE /a 204 CONSUMER_ONLY 0 1", "GET /a 200 PROVIDER_CONSUMER 3 2", "POST /a 201 PROVIDER_ONLY 0 0"),
            query("SELECT * FROM org_operations_export WHERE org_id = 'o1' ORDER BY method").map {
                "${it["method"]} ${it["path"]} ${it["response_code"]} ${it["role"]} ${it["test_count"]} ${it["mock_count"]}"
            })
        // o1 has 2 services (r1's latest and r2) and 4 operation rows across them. Its
        // specifications count is 1 even though s1 appears in both services.
        assertEquals(listOf("o1 2 1 4", "o2 1 0 0"), query("SELECT * FROM org_contracts_overview ORDER BY org_id").map {
            "${it["org_id"]} ${it["services_count"]} ${it["specifications_count"]} ${it["operations_count"]}"
        })

        // A rerun for the same date, computed after midnight, still covers the same 2
        // organizations.
        assertEquals(2, materializer.materializeDate(date, Instant.parse("2026-12-02T01:00:00Z")))
        // The rerun replaces the export rows instead of adding to them, so the count stays at 3.
        assertEquals(3, query("SELECT * FROM org_operations_export WHERE org_id = 'o1'").size)
        // The spec summary now carries the rerun's computed_at.
        assertEquals(1, query("SELECT * FROM org_spec_summary WHERE org_id = 'o1' AND computed_at = '2026-12-02 01:00:00'").size)
        // The overview rows keep the first run's 23:00 timestamp, because the rerun's computed_at
        // falls on a later day than date.
        assertEquals(2, query("SELECT * FROM org_contracts_overview WHERE computed_at = '2026-12-01 23:00:00'").size)
    }

    @Test
    fun `an organization without builds that day writes nothing`() {
        // o1 has no builds on date here, as the tables were emptied before this test.
        materializer.materializeOrg("o1", date, Instant.parse("2026-12-01T23:00:00Z"))
        // Unlike o2 above, whose build was empty, no build at all means no stats row, not a zero
        // row.
        assertEquals(0, query("SELECT * FROM org_daily_stats").size)
    }
}
