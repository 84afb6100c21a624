/*
 * The protocols whose usage is counted.
 */
package io.ralraro.license.core

enum class RalraroProtocol {
    HTTP, KAFKA, GRPC, GRAPHQL;

    companion object {
        val ALL_PROTOCOLS: List<RalraroProtocol> = entries
    }
}
