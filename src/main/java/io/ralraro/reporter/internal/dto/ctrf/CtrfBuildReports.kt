/*
 * A CTRF report with the build it came from and the tool that published it; the BCC form carries
 * a backward-compatibility check report the same way.
 */
package io.ralraro.reporter.internal.dto.ctrf

import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.dto.CtrfBuildReportPublisher
import io.ralraro.reporter.generated.dto.build.BuildMetaData

data class CtrfBuildReport(
    val build: BuildMetaData,
    val publisher: CtrfBuildReportPublisher,
    val ralraroConfigPath: String?,
    val report: CtrfReport,
)

data class CtrfBccBuildReport(
    val build: BuildMetaData,
    val publisher: CtrfBuildReportPublisher,
    val ralraroConfigPath: String?,
    val report: CtrfReport,
)
