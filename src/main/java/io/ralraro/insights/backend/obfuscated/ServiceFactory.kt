/*
 * Turns a service build into a Service, taking its specifications from the build's Ralraro config
 * JSON, and a build report into the contexts it adds to a service.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildReport
import io.ralraro.insights.backend.internal.models.domain.ServiceContext
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.stereotype.Component

/**
 * Spring component holding one ObjectMapper, which createService reuses for every build to read
 * the config JSON as a tree.
 */
@Component
class ServiceFactory {
    /**
     * A plain mapper is enough here: it is only used through readTree and tree navigation, never
     * to bind Kotlin classes.
     */
    private val objectMapper = ObjectMapper()


    /**
     * The config JSON holds "specifications", each with specId, sourceType, repoUrl, branch,
     * path, type, protocol, mode (PROVIDE or CONSUME) and "operations" of method, path,
     * responseCode and count.
     */
    fun createService(build: ServiceBuild): Service {
        // The service takes its identity, its failed flag and its creation time from the build, so
        // createdTs is the build's buildTs and not the time of processing.
        val service = Service(
            orgId = build.orgId,
            repoId = build.repoId,
            projectId = build.projectId,
            serviceBuildId = build.id,
            failed = build.failed,
            createdTs = build.buildTs,
        )
        // A build without config JSON is read as an empty object, so path("specifications") below
        // finds nothing and the service gets no specifications instead of the parse failing.
        val config = objectMapper.readTree(build.ralraroConfigJson ?: "{}")
        // path() gives a missing node instead of null, so absent fields fall back: specId becomes
        // "", responseCode and count become 0, protocol becomes "HTTP" when absent or null, and
        // the nullable fields go through text(). Mode is strict: SpecMode.valueOf throws for an
        // absent mode ("") or any spelling that differs from the constant name, such as "provide",
        // and that fails the whole call. Each specification points back to this service.
        config.path("specifications").forEach { spec ->
            service.specifications.add(
                ServiceSpecification(
                    specId = spec.path("specId").asText(),
                    specSourceType = spec.text("sourceType"),
                    specRepoUrl = spec.text("repoUrl"),
                    specBranch = spec.text("branch"),
                    specPath = spec.text("path"),
                    specType = spec.text("type"),
                    protocol = spec.path("protocol").asText("HTTP"),
                    mode = SpecMode.valueOf(spec.path("mode").asText()),
                    service = service,
                    operations = spec.path("operations").map { operation ->
                        ServiceSpecificationOperation(
                            method = operation.path("method").asText(),
                            path = operation.path("path").asText(),
                            responseCode = operation.path("responseCode").asInt(),
                            count = operation.path("count").asLong(),
                        )
                    }.toMutableSet(),
                )
            )
        }
        // Nothing is stored here; ServiceRepository.saveService writes this service with the
        // specifications and operations built above.
        return service
    }

    /**
     * Each report becomes exactly one context holding its id, report type and metadata JSON;
     * ServiceRepository.saveContexts later writes it against the saved service's id.
     */
    fun createContexts(report: ServiceBuildReport, service: Service): List<ServiceContext> =
        listOf(ServiceContext(report.id, report.reportType, report.metadataJson))

    /**
     * Gives null when the field is absent or JSON null, else its text. This differs from
     * path(field).asText(), which gives "" for an absent field.
     */
    private fun JsonNode.text(field: String): String? = get(field)?.takeUnless { it.isNull }?.asText()
}
