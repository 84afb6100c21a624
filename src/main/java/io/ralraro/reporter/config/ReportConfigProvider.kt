/*
 * Supplies report settings; implementations are found through ServiceLoader.
 */
package io.ralraro.reporter.config

import java.nio.file.Path

interface ReportConfigProvider {
    val reportDirPath: Path?
}
