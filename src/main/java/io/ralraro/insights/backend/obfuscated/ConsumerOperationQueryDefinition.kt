/*
 * Holds the column lists of a consumer operation query and renders them as SQL fragments for the
 * select list and a not-null filter.
 */
package io.ralraro.insights.backend.obfuscated

/**
 * Columns selected by a consumer operation query and the columns that must not be null.
 */
data class ConsumerOperationQueryDefinition(
    val selectedColumns: List<String>,
    val requiredColumns: List<String>,
) {
    fun joinSelectedColumns(): String = selectedColumns.joinToString(", ")
    /**
     * With no required columns this yields an empty string rather than a condition.
     */
    fun requiredColumnsCondition(): String = requiredColumns.joinToString(" AND ") { "$it IS NOT NULL" }
}
