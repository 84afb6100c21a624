/*
 * Reads the report directory from the system property named by PROPERTY; an unset property yields
 * null.
 */
package io.ralraro.reporter

import io.ralraro.reporter.config.ReportConfigProvider
import java.nio.file.Path

class TestReportConfigProvider : ReportConfigProvider {
    override val reportDirPath: Path?
        get() = System.getProperty(PROPERTY)?.let { Path.of(it) }

    companion object {
        const val PROPERTY = "test.reportDir"
    }
}
