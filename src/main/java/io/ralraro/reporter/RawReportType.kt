/*
 * Lists the kinds of raw report, each with the string Jackson writes and reads for it.
 */
package io.ralraro.reporter

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmStatic

enum class RawReportType(
    @get:JsonValue val wireValue: String,
)
{
    MOCK("mock"),
    TEST("test"),
    SPEC_METADATA_REPORT("spec-metadata-report"),
    BCC("bcc");

    companion object {
        /**
         * The match ignores case, so "MOCK" maps to MOCK; an unknown value throws, and that makes
         * deserialization fail.
         */
        @JsonCreator
        @JvmStatic
        fun fromWireValue(value: String): RawReportType = entries.firstOrNull { type ->
            type.wireValue.equals(value, ignoreCase = true)
        } ?: throw IllegalArgumentException("Unknown raw build report type: $value")
    }
}
