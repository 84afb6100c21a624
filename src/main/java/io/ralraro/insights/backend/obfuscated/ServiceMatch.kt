/*
 * Pairs a service key with its repository, project, URL and operation count.
 */
package io.ralraro.insights.backend.obfuscated

data class ServiceMatch(
    val serviceKey: String,
    val repoId: String,
    val projectId: String,
    val repoUrl: String,
    val operationCount: Int,
)
