/*
 * Picks the report output directory, preferring a path from the first ServiceLoader-registered
 * config provider and falling back to a relative default when none is given.
 */
package io.ralraro.reporter.internal.reportdir

import io.ralraro.reporter.config.ReportConfigProvider

import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader

object ReportDirectory {
    /**
     * Looked up once, when the object is first used; it is null if no provider is registered.
     */
    private val provider: ReportConfigProvider? =
        ServiceLoader.load(ReportConfigProvider::class.java).firstOrNull()

    fun resolveReportDirectory(): Path {
        val reportDirectory = provider?.reportDirPath
        if (reportDirectory != null) {
            // A path that does not exist yet passes this check.
            if (Files.isRegularFile(reportDirectory)) {
                throw IllegalArgumentException(
                    "Report directory path provided in the config must be a directory, but points to a file: " +
                        reportDirectory
                )
            }

            return reportDirectory
        }

        // The path is relative, so it resolves against the working directory.
        val outputDirectory = Path.of("build", "reports", "ralraro")
        return outputDirectory
    }
}
