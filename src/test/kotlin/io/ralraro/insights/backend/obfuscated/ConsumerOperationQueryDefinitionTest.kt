/*
 * Tests that ConsumerOperationQueryDefinition joins its selected columns into a select list and
 * turns its required columns into an IS NOT NULL condition.
 */
package io.ralraro.insights.backend.obfuscated

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConsumerOperationQueryDefinitionTest {
    @Test
    fun `renders selected columns and the not-null condition`() {
        // The first list holds the selected columns, and the second holds the columns that must
        // not be null.
        val definition = ConsumerOperationQueryDefinition(listOf("o.method", "o.path"), listOf("o.method", "o.response_code"))
        assertEquals("o.method, o.path", definition.joinSelectedColumns())
        assertEquals("o.method IS NOT NULL AND o.response_code IS NOT NULL", definition.requiredColumnsCondition())
        // No required columns gives an empty string, not a dangling AND or IS NOT NULL.
        assertEquals("", ConsumerOperationQueryDefinition(listOf("o.id"), emptyList()).requiredColumnsCondition())
    }
}
