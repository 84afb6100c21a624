/*
 * Wraps a failure from one report so that its id and type travel with the exception and group
 * failures can be recorded against that report.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReport
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReportType

class ServiceBuildReportException(
    report: ServiceBuildReport,
    cause: Exception
) : RuntimeException(
    "Failed to process service build report id=${report.id}, reportType=${report.reportType}: ${cause.message}",
    cause
) {
    val reportId: Long = report.id
    val reportType: ServiceBuildReportType = report.reportType

    /**
     * Reads the wrapped cause, so a cause without a message yields the text null.
     */
    fun describeFailureForBuild(buildId: String): String {
        return "One of the build reports: $reportId submitted for this build $buildId failed during processing " +
            "with the following error: ${cause?.message}"
    }

    fun notProcessedMessage(): String {
        return "Not processed because service build report id=$reportId failed during processing"
    }
}
