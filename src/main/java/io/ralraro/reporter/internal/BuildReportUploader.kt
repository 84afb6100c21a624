/*
 * Uploads every CTRF JSON file of a report directory as a build report.
 */
package io.ralraro.reporter.internal

import io.ktor.http.Url
import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.dto.CtrfBuildReportPublisher
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.insights.InsightsReportPublisher
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries

/**
 * A stateless object; each send call works only from its arguments.
 */
object BuildReportUploader {
    /**
     * Returns false when the directory holds no JSON report or an upload fails.
     */
    fun send(
        baseUrl: Url,
        buildMetaData: BuildMetaData,
        licenseId: UUID,
        noVerify: Boolean,
        verbose: Boolean,
        ralraroConfigFilePath: String?,
        token: String?,
        publisher: CtrfBuildReportPublisher,
        reportDirectory: Path,
    ): Boolean {
        // A missing directory is logged as a warning and counts as a failure instead of throwing.
        if (!reportDirectory.isDirectory()) {
            InternalLogging.logger().warn("No report directory at {}", reportDirectory)
            return false
        }
        // Only direct entries are read, with no recursion. The "json" extension is matched
        // case-sensitively, so "a.JSON" is skipped. Sorting by path makes the upload order follow
        // file names.
        val reportFiles = reportDirectory.listDirectoryEntries().filter { it.extension == "json" }.sorted()
        // An empty directory returns false without logging anything.
        if (reportFiles.isEmpty()) return false
        // One try covers the whole loop, so the first file that fails to parse or upload stops the
        // rest. Files uploaded before it stay uploaded.
        return try {
            reportFiles.forEach { file ->
                val report = OBJECT_MAPPER.readValue(Files.readString(file), CtrfReport::class.java)
                // Every file is sent with the same build metadata, publisher and config path.
                InsightsReportPublisher.publishCtrfReport(
                    url = baseUrl,
                    report = CtrfBuildReport(buildMetaData, publisher, ralraroConfigFilePath, report),
                    uuid = licenseId,
                    token = token,
                    insecure = noVerify,
                    verbose = verbose,
                )
            }
            true
        } catch (e: Exception) {
            // Only the exception message is logged, without the stack trace.
            InternalLogging.logger().error("Failed to upload build reports: {}", e.message)
            false
        }
    }
}
