/*
 * Uploads one CTRF report as a raw report to the server and licence that the options name.
 */
package io.ralraro.reporter.internal

import io.ktor.http.Url
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.internal.insights.InsightsReportPublisher

/**
 * Stateless; each call is independent.
 */
object ReportUploader {
    fun send(ctrfReport: CtrfReport, reportType: RawReportType, options: InsightsReportOptions, reportConfig: ReportConfig): Boolean {
        return try {
            // Parsing the server URL happens inside the try, so a malformed serverUrl also ends as
            // false. The report type's wire value doubles as the report name, and the licence id
            // comes from the options.
            InsightsReportPublisher.publishRawReport(
                url = Url(options.serverUrl),
                reportName = reportType.wireValue,
                type = reportType,
                body = ctrfReport,
                uuid = options.licenseId,
                options = options,
                config = reportConfig,
                insecure = options.noVerify,
                verbose = options.verbose,
            )
            // True only when publishing returned without throwing.
            true
        } catch (e: Exception) {
            // Any failure is logged with its message and turned into false, so callers never see
            // the exception.
            InternalLogging.logger().error("Failed to upload {} report: {}", reportType.wireValue, e.message)
            false
        }
    }
}
