/*
 * What the reporter tells the Insights server about the build that produced the reports.
 */
package io.ralraro.reporter.generated.dto.build

data class BuildMetaData(
    val ci: Boolean = false,
    val buildId: String? = null,
    val runAttempt: String? = null,
    val repositoryId: String? = null,
    val repositoryName: String? = null,
    val repositoryUrl: String? = null,
    val branchName: String? = null,
    val metadata: Map<String, String> = emptyMap(),
)
