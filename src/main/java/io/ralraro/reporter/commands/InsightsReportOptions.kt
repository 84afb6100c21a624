/*
 * Where and how the reporter sends its reports, and the build they belong to.
 */
package io.ralraro.reporter.commands

import java.util.UUID

data class InsightsReportOptions(
    val serverUrl: String,
    val licenseId: UUID,
    val metadata: Map<String, String> = emptyMap(),
    val ci: Boolean = false,
    val buildId: String? = null,
    val runAttempt: String? = null,
    val repoId: String? = null,
    val repoName: String? = null,
    val repoUrl: String? = null,
    val branchName: String? = null,
    val token: String? = null,
    val noVerify: Boolean = false,
    val verbose: Boolean = false,
)
