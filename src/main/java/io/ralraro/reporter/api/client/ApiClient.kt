/*
 * The reporter's identity as a Maven artifact, and the JSON mapper its requests use.
 */
package io.ralraro.reporter.api.client

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

val OBJECT_MAPPER: ObjectMapper = jacksonObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL)

data class JarVersionInfo(val groupId: String, val artifactId: String, val version: String) {
    companion object {
        /**
         * Read from the jar's manifest; "dev" when the classes do not run from a jar.
         */
        val INSTANCE = JarVersionInfo(
            groupId = "io.ralraro",
            artifactId = "back-end",
            version = JarVersionInfo::class.java.`package`?.implementationVersion ?: "dev",
        )
    }
}
