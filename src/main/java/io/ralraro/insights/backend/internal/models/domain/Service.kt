/*
 * A service as one build saw it: the specifications it provides or consumes and, for each, the
 * operations it exercised with their counts.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import java.time.Instant

data class Service(
    var id: Long = 0,
    val orgId: String,
    val repoId: String,
    val projectId: String,
    val serviceBuildId: Long,
    var failed: Boolean,
    val createdTs: Instant,
    val specifications: MutableSet<ServiceSpecification> = mutableSetOf(),
)

/**
 * Not a data class: it points back at its service, which holds it.
 */
class ServiceSpecification(
    val id: Long = 0,
    val specId: String,
    val specSourceType: String?,
    val specRepoUrl: String?,
    val specBranch: String?,
    val specPath: String?,
    val specType: String?,
    val protocol: String,
    val mode: SpecMode,
    val service: Service?,
    val operations: MutableSet<ServiceSpecificationOperation> = mutableSetOf(),
)

/**
 * count is how often tests hit the operation (PROVIDE) or how often its stub was used (CONSUME).
 */
data class ServiceSpecificationOperation(val method: String, val path: String, val responseCode: Int, val count: Long) {
    /**
     * A provider implements the central operation when method, path template and response code
     * are the same.
     */
    fun providesCentralRepoOperation(operation: CentralRepoSpecificationOperation): Boolean =
        method.equals(operation.method, ignoreCase = true) && path == operation.path &&
            responseCode == operation.responseCode

    /**
     * A stub request matches when its concrete path fits the central path template, where each
     * {parameter} stands for one path segment.
     */
    fun stubMatchCentralRepoOperation(operation: CentralRepoSpecificationOperation): Boolean =
        method.equals(operation.method, ignoreCase = true) && responseCode == operation.responseCode &&
            operation.path.split("/").joinToString("/") { segment ->
                if (segment.startsWith("{") && segment.endsWith("}")) "[^/]+" else Regex.escape(segment)
            }.toRegex().matches(path)
}

data class CentralRepoSpecificationOperation(val method: String, val path: String, val responseCode: Int)

/**
 * What a build report added to a service.
 */
data class ServiceContext(val serviceBuildReportId: Long, val reportType: ServiceBuildReportType, val metadataJson: String?)
