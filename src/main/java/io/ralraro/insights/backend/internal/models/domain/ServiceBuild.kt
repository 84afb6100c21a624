/*
 * One build of a repository's service, with the Ralraro config and metadata it was published with,
 * and the state of its processing.
 */
package io.ralraro.insights.backend.internal.models.domain

import org.springframework.data.annotation.Id
import org.springframework.data.relational.core.mapping.Column
import org.springframework.data.relational.core.mapping.Embedded
import java.time.Instant

/**
 * Reports start as PENDING; builds get their status from whoever constructs them.
 */
enum class ProcessingStatus { PENDING, COMPLETED, FAILED }

/**
 * LEGACY builds carry their test data themselves; CTRF builds get it from reports.
 */
enum class ReportFormat { LEGACY, CTRF }

enum class ServiceBuildReportType { TEST, MOCK, SPEC_METADATA_REPORT, BCC }

/**
 * Identifies the reports and the build of one run of one build.
 */
data class ServiceBuildKey(
    val orgId: String,
    val repoId: String,
    val projectId: String,
    val buildId: String,
    val runAttempt: String,
) {
    /**
     * Arguments map onto the fields in declaration order, the same as calling the constructor.
     */
    companion object {
        fun forCorrelation(orgId: String, repoId: String, projectId: String, buildId: String, runAttempt: String) =
            ServiceBuildKey(orgId, repoId, projectId, buildId, runAttempt)
    }
}

/**
 * The key is stored inline in columns prefixed key_ (key_org_id and so on);
 * ServiceBuildCreator.getOrCreate looks builds up by these columns, not by the plain orgId or
 * buildId columns.
 */
data class ServiceBuild(
    @Id var id: Long = 0,
    val orgId: String,
    val repoId: String,
    val repoUrl: String?,
    val repoName: String?,
    val branchName: String?,
    val projectId: String,
    val buildId: String,
    val runAttempt: String,
    @Embedded.Empty(prefix = "key_") val key: ServiceBuildKey,
    var failed: Boolean,
    val ralraroConfigPath: String?,
    val ralraroConfigJson: String?,
    val metadataJson: String?,
    val licenseId: String?,
    @Column("source_ip") val sourceIP: String?,
    val publishedBy: String?,
    val reportFormat: ReportFormat,
    var processingStatus: ProcessingStatus,
    val buildTs: Instant,
    val testDataJson: String? = null,
    var failureMessage: String? = null,
) {
    val isLegacy: Boolean
        get() = reportFormat == ReportFormat.LEGACY

    /**
     * A blank JSON string counts as having no test data, the same as null.
     */
    val hasBuildTestData: Boolean
        get() = !testDataJson.isNullOrBlank()

    /**
     * Completing clears any message left by an earlier failure.
     */
    fun markCompleted() {
        processingStatus = ProcessingStatus.COMPLETED
        failureMessage = null
    }

    /**
     * A null message stores FAILED with no message.
     */
    fun markFailed(message: String?) {
        processingStatus = ProcessingStatus.FAILED
        failureMessage = message
    }
}

/**
 * Reports with the same five key values (org, repo, project, build, run attempt) belong to one
 * build; serviceBuildId stays null until a build id is set.
 */
data class ServiceBuildReport(
    @Id val id: Long = 0,
    val reportType: ServiceBuildReportType,
    val orgId: String,
    val repoId: String,
    val projectId: String,
    val buildId: String,
    val runAttempt: String,
    val repoUrl: String?,
    val repoName: String?,
    val branchName: String?,
    val failed: Boolean,
    val ralraroConfigPath: String?,
    val ralraroConfigJson: String?,
    val metadataJson: String?,
    val licenseId: String?,
    @Column("source_ip") val sourceIP: String?,
    val publishedBy: String?,
    val receivedTs: Instant,
    var serviceBuildId: Long? = null,
    var processingStatus: ProcessingStatus = ProcessingStatus.PENDING,
    var failureMessage: String? = null,
) {
    /**
     * Unlike ServiceBuild.markCompleted, this keeps any failureMessage already stored.
     */
    fun markCompleted() {
        processingStatus = ProcessingStatus.COMPLETED
    }
}
