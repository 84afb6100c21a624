/*
 * Counts of total, tested and stubbed operations plus a backward-compatibility report flag,
 * defaulting to zero or false.
 */
package io.ralraro.insights.backend.obfuscated

data class SpecListingStats(
    val totalOperationsCount: Int = 0,
    val testedOperationsCount: Int = 0,
    val zeroCountStubbedOperationsCount: Int = 0,
    val usedStubbedOperationsCount: Int = 0,
    val hasBackwardCompatibilityReport: Boolean = false
)
