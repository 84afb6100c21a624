/*
 * Moves buffered usage from org_usage_dump into org_usage and recomputes the daily rollup tables
 * for the org and day pairs the moved rows touch. processUsage fixes a watermark at the highest
 * dump id, so every step works on one snapshot while newer rows wait for a later run. The steps
 * share a session-local table of affected org and day pairs, filled from the dump before its rows
 * are deleted and read by the three rollup upserts through affectedDatesJoinClause.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.license.core.RalraroProtocol
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Isolation
import org.springframework.transaction.annotation.Transactional

@Repository
class OrgUsageRollupRepository(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val usageSyncService: UsageSyncService
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    // Restricts usage rows to the org and day pairs touched by the current dump.
    private val affectedDatesJoinClause = """
        JOIN tmp_affected_org_usage_dates affected
          ON affected.org_id = u.org_id
         AND u.ts >= affected.usage_date
         AND u.ts < affected.usage_date + INTERVAL 1 DAY
    """.trimIndent()

    @Transactional(isolation = Isolation.READ_COMMITTED)
    fun processUsage() {
        // A null MAX means the dump is empty, and returning here skips creating the temporary
        // table.
        val maxDumpId = jdbcTemplate.queryForObject("SELECT MAX(id) FROM org_usage_dump", emptyMap<String, Any>(), Long::class.java)
            ?: return

        // Session-local table of the org and day pairs touched by this run.
        jdbcTemplate.jdbcTemplate.execute("""
            CREATE TEMPORARY TABLE tmp_affected_org_usage_dates (
                org_id VARCHAR(255) NOT NULL,
                usage_date DATE NOT NULL,
                PRIMARY KEY (org_id, usage_date)
            )
        """.trimIndent())

        // Order matters: bad rows go before dates are collected, dates are read from the dump
        // before its rows are deleted, and the rollups run only after org_usage holds the new
        // rows.
        try {
            // Remove only IDs within this snapshot; later inserts stay available to the next run.
            deleteBadDumpRecords(maxDumpId)
            // The sync step receives the same watermark and sees the dump after bad rows are
            // removed but before any row is moved.
            usageSyncService.syncUsage(maxDumpId)
            insertAffectedDates(maxDumpId)
            moveDumpToUsage(maxDumpId)
            deleteMovedDumpRows(maxDumpId)
            upsertDailyStats()
            upsertDailyTotals()
            upsertCumulativeTotals()
        } finally {
            // Dropping the table lets a later run on the same database session create it again,
            // which a plain CREATE TEMPORARY TABLE would otherwise reject.
            jdbcTemplate.jdbcTemplate.execute("DROP TEMPORARY TABLE IF EXISTS tmp_affected_org_usage_dates")
        }
    }

    /**
     * DISTINCT keeps repeated org and day pairs from violating the temporary table's primary key.
     */
    private fun insertAffectedDates(maxDumpId: Long) {
        jdbcTemplate.update(
            """
            INSERT INTO tmp_affected_org_usage_dates (org_id, usage_date)
            SELECT DISTINCT org_id, DATE(ts)
            FROM org_usage_dump
            WHERE id <= :maxDumpId
            """.trimIndent(),
            mapOf("maxDumpId" to maxDumpId),
        )
    }

    /**
     * Rows with no license of the same org still move: the LEFT JOIN leaves l.id null and the CASE
     * keeps the dump's own labels and hash. An existing bucket with count 5 receiving a dump row
     * of count 3 ends with count 8.
     */
    private fun moveDumpToUsage(maxDumpId: Long) {
        val rowsAffected = jdbcTemplate.update(
            """
            INSERT INTO org_usage (org_id, product, metric, protocol, context, ts, count, labels, labels_hash, enclosing_product_name,
                                   enclosing_product_version, source_ip, license_id, run_id, os_name, os_version, os_arch,
                                   java_version, java_vendor, executor)
            SELECT d.org_id, d.product, d.metric, d.protocol, d.context, d.ts, d.count,
                   -- Licensee is a derived label: append it and recalculate the hash only when a valid license supplies one.
                   CASE WHEN l.id IS NULL OR TRIM(l.licensee) = '' THEN d.labels ELSE $licenseeLabelsSql END,
                   -- Hashes contain ASCII hex; binary casts prevent CASE from reconciling schema latin1 with SHA2's connection collation.
                   CASE WHEN l.id IS NULL OR TRIM(l.licensee) = ''
                        THEN CAST(d.labels_hash AS BINARY(64))
                        ELSE CAST($licenseeLabelsHashSql AS BINARY(64)) END,
                   d.enclosing_product_name, d.enclosing_product_version, d.source_ip, d.license_id, d.run_id,
                   d.os_name, d.os_version, d.os_arch, d.java_version, d.java_vendor, d.executor
            FROM org_usage_dump d
            LEFT JOIN license l ON l.id = d.license_id AND l.org_id = d.org_id
            -- Leave rows arriving after processUsage captured its watermark for the next scheduler run.
            WHERE d.id <= :maxDumpId
            -- Matching usage dimensions represent the same event bucket, so accumulate rather than replace its count.
            ON DUPLICATE KEY UPDATE count = org_usage.count + VALUES(count)
            """.trimIndent(),
            mapOf("maxDumpId" to maxDumpId),
        )

        // MySQL counts 1 for each inserted row and 2 for each updated one, so this figure can
        // exceed the number of dump rows moved.
        logger.debug("Moved usage records from org_usage_dump to org_usage (rows affected={})", rowsAffected)
    }

    private fun deleteMovedDumpRows(maxDumpId: Long) {
        jdbcTemplate.update(
            "DELETE FROM org_usage_dump WHERE id <= :maxDumpId",
            mapOf("maxDumpId" to maxDumpId),
        )
    }

    private fun upsertDailyStats() {
        // Protocols are bound as named parameters protocol0, protocol1 and so on, keeping their
        // text out of the SQL string.
        val protocolValues = RalraroProtocol.ALL_PROTOCOLS
            .mapIndexed { index, protocol -> "protocol$index" to protocol.toString() }
            .toMap()
        // With two protocols this yields SELECT :protocol0 AS protocol UNION ALL SELECT :protocol1
        // AS protocol, a one-column table of candidates.
        val protocolSelects = protocolValues.keys
            .joinToString(separator = " UNION ALL ") { parameterName -> "SELECT :$parameterName AS protocol" }

        // LIKE with wildcards is a substring match, so a usage row whose protocol text names
        // several protocols adds its count to each of them. The count is replaced rather than
        // added because it is the full-day sum recomputed from org_usage.
        val sql = """
            INSERT INTO org_usage_daily_stats (org_id, usage_date, metric, count, protocol, labels, labels_hash)
            SELECT
                u.org_id,
                DATE(u.ts) AS usage_date,
                u.metric,
                SUM(u.count) AS count,
                matched.protocol,
                u.labels,
                u.labels_hash
            FROM org_usage u
            $affectedDatesJoinClause
            -- Match all supported protocols in one affected-date scan instead of running one query per protocol.
            JOIN ($protocolSelects) matched ON u.protocol LIKE CONCAT('%', matched.protocol, '%')
            GROUP BY u.org_id, usage_date, u.metric, matched.protocol, u.labels_hash
            ON DUPLICATE KEY UPDATE
                count = VALUES(count)
            """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, protocolValues)
        logger.debug("Upserted daily usage (rows affected={})", rowsAffected)
    }

    /**
     * One total per org and day across every metric, protocol and label set, replaced on conflict
     * with the recomputed sum.
     */
    private fun upsertDailyTotals() {
        val sql = """
            INSERT INTO org_usage_daily_counts (org_id, usage_date, total_count)
            SELECT
                u.org_id,
                DATE(u.ts) AS usage_date,
                SUM(u.count) AS total_count
            FROM org_usage u
            $affectedDatesJoinClause
            GROUP BY u.org_id, usage_date
            ON DUPLICATE KEY UPDATE
                total_count = VALUES(total_count)
            """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.debug("Upserted daily totals for dashboard (rows affected=$rowsAffected)")
    }

    /**
     * Each row sums only that day's usage per metric and label set; no count is carried over from
     * earlier days.
     */
    private fun upsertCumulativeTotals() {
        val sql = """
            INSERT INTO org_usage_daily_cumulative_total (org_id, usage_date, metric, cumulative_count, labels, labels_hash)
            SELECT
                u.org_id,
                DATE(u.ts) AS usage_date,
                u.metric,
                SUM(u.count) AS cumulative_count,
                u.labels,
                u.labels_hash
            FROM org_usage u
            $affectedDatesJoinClause
            GROUP BY u.org_id, usage_date, u.metric, u.labels_hash
            ON DUPLICATE KEY UPDATE
                cumulative_count = VALUES(cumulative_count)
            """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.debug("Upserted daily cumulative totals (rows affected=$rowsAffected)")
    }

    /**
     * Deletes dump rows up to the watermark whose org does not exist, or whose non-null license id
     * is not a license of that same org; a null license id is kept when the org exists. Running
     * first keeps such rows out of the sync, the affected dates and org_usage.
     */
    private fun deleteBadDumpRecords(maxDumpId: Long) {
        val sql = """
            DELETE d
            FROM org_usage_dump d
            WHERE
                d.id <= :maxDumpId
                AND (NOT EXISTS (
                    SELECT 1
                    FROM organization o
                    WHERE o.id = d.org_id
                )
                OR (
                    d.license_id IS NOT NULL
                    AND NOT EXISTS (
                        SELECT 1
                        FROM license l
                        WHERE l.id = d.license_id
                          AND l.org_id = d.org_id
                    )
                ))
            """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, mapOf("maxDumpId" to maxDumpId))
        if (rowsAffected > 0) {
            logger.debug("Deleted bad dump records (rows affected=$rowsAffected)")
        }
    }

    /**
     * licenseeLabelsSql appends the trimmed, lowercased licensee to d.labels, then trims,
     * lowercases, deduplicates and sorts every value, so labels ["b","A"] with licensee " x "
     * become ["a","b","x"].
     */
    companion object {
        private const val TEMP_AFFECTED_DATES_TABLE = "tmp_affected_org_usage_dates"

        // Labels with the licensee appended, and their hash; used by the usage insert.
        private const val licenseeLabelsSql = """(
                SELECT JSON_ARRAYAGG(DISTINCT LOWER(TRIM(label.value)) ORDER BY LOWER(TRIM(label.value)))
                FROM JSON_TABLE(JSON_ARRAY_APPEND(d.labels, '$', LOWER(TRIM(l.licensee))), '$[*]'
                    COLUMNS(value VARCHAR(255) PATH '$')) label
            )"""

        /**
         * Hashes the same sorted, distinct values joined by commas, so the example above hashes
         * the text a,b,x; SHA2 with 256 yields 64 hex characters, the width of the BINARY(64)
         * casts.
         */
        private const val licenseeLabelsHashSql = """(
                SELECT SHA2(GROUP_CONCAT(DISTINCT LOWER(TRIM(label.value))
                    ORDER BY LOWER(TRIM(label.value)) SEPARATOR ','), 256)
                FROM JSON_TABLE(JSON_ARRAY_APPEND(d.labels, '$', LOWER(TRIM(l.licensee))), '$[*]'
                    COLUMNS(value VARCHAR(255) PATH '$')) label
            )"""
    }
}
