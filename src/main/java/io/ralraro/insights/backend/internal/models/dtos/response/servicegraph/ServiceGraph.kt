/*
 * Nodes and warnings of a service graph response.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class ServiceNode(val serviceKey: String, val repoId: String, val projectId: String, val specIds: List<String>)

data class ServiceNodeWarning(val specId: String, val message: String)

data class ServiceWarning(val serviceKey: String, val warningCount: Int)
