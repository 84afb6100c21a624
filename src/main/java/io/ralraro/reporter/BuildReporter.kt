/*
 * Forwards a build report upload to BuildReportUploader and returns its result. When the caller
 * passes no report directory, it resolves a default one through ReportDirectory.
 */
package io.ralraro.reporter

import io.ktor.http.Url
import io.ralraro.reporter.dto.CtrfBuildReportPublisher
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.BuildReportUploader
import io.ralraro.reporter.internal.reportdir.ReportDirectory
import java.nio.file.Path
import java.util.UUID

object BuildReporter {

    /**
     * Returns whatever BuildReportUploader.send returns; every argument is passed through
     * unchanged except the report directory.
     */
    fun send(
        baseUrl: Url,
        licenseId: UUID,
        meta: BuildMetaData,
        noVerify: Boolean = false,
        verbose: Boolean = false,
        ralraroConfigFilePath: String?,
        token: String? = null,
        publisher: CtrfBuildReportPublisher,
        reportDirPath: Path? = null,
    ): Boolean {
        // An explicit reportDirPath always takes precedence; resolveReportDirectory runs only when
        // it is null.
        val reportDirectory = reportDirPath ?: ReportDirectory.resolveReportDirectory()
        return BuildReportUploader.send(
            baseUrl = baseUrl,
            buildMetaData = meta,
            licenseId = licenseId,
            noVerify = noVerify,
            verbose = verbose,
            ralraroConfigFilePath = ralraroConfigFilePath,
            token = token,
            publisher = publisher,
            reportDirectory = reportDirectory,
        )
    }
}
