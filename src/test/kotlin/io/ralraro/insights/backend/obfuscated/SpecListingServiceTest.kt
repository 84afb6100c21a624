/*
 * Checks the listing queries of the analysis that AnalysisFactory builds for org 'o' against the
 * central operations of spec s1. Six builds at three times across three repos, plus one in another
 * org, show how a repo's services are chosen by time. They also show how operations are matched to
 * the central set by method, path template and status.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.BackendTest
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import java.time.Instant

class SpecListingServiceTest : BackendTest() {
    @Autowired lateinit var analysisFactory: AnalysisFactory

    private val t1 = Instant.parse("2026-12-01T10:00:00Z")
    private val t2 = t1.plusSeconds(3600)
    private val t3 = t2.plusSeconds(3600)

    /** Each service as "repo spec:METHOD path,..." with its specs and operations sorted. */
    private fun render(services: List<Service>) = services.map { service ->
        service.repoId + service.specifications.sortedBy { it.specId }.joinToString("") { spec ->
            " ${spec.specId}:" + spec.operations.map { "${it.method} ${it.path}" }.sorted().joinToString(",")
        }
    }

    @Test
    fun `lists providers and consumers matching the central operations as of, between and changed between times`() {
        processBuild("o", "r1", "r1", t1, config("s1 PROVIDE" to listOf("GET /pets/{id} 200 1", "GET /other 200 1")))
        processBuild("o", "r2", "r2", t1, config("s1 CONSUME" to listOf("GET /pets/7 200 2", "GET /pets/7/x 200 1", "GET /pets 404 1"), "s2 PROVIDE" to listOf("GET /x 200 1")))
        processBuild("o", "r1", "r1", t2, config("s1 PROVIDE" to listOf("POST /pets 201 1", "GET /pets/{id} 200 1")))
        processBuild("o", "r3", "r3", t2, config("s1 PROVIDE" to listOf("DELETE /z 200 1")))
        processBuild("o", "r2", "r2", t3, config("s1 CONSUME" to listOf("GET /pets/7 200 5", "GET /pets/7/x 200 1", "GET /pets 404 1"), "s2 PROVIDE" to listOf("GET /x 200 1")))
        processBuild("other", "r1", "r1", t1, config("s1 PROVIDE" to listOf("POST /pets 201 1")))
        // The lowercase 'post' still matches POST /pets below, so methods are compared without
        // regard to case.
        val central = mapOf("s1" to setOf(CentralRepoSpecificationOperation("GET", "/pets/{id}", 200), CentralRepoSpecificationOperation("post", "/pets", 201)))
        val listing = analysisFactory.create("o", central)

        // Only the latest build of each repo up to t2 counts. /pets/7 matches /pets/{id}, but
        // /pets/7/x, the 404 and /other do not, and r3, with no match, is left out.
        assertEquals(listOf("r2 s1:GET /pets/7", "r1 s1:GET /pets/{id},POST /pets"), render(listing.listServicesAsOf(t2, null)))
        // Unlike listServicesAsOf, every build up to t2 is listed, including r1's first one.
        assertEquals(listOf("r1 s1:GET /pets/{id}", "r2 s1:GET /pets/7", "r1 s1:GET /pets/{id},POST /pets"), render(listing.listAllServices(t2, null)))
        val servicesAndSpecs = listing.buildServicesAndSpecs(t2, null)
        // Here s2, which has no central operations, keeps all its operations, and r3 stays with no
        // specification.
        assertEquals(listOf("r2 s1:GET /pets/7 s2:GET /x", "r1 s1:GET /pets/{id},POST /pets", "r3"), render(servicesAndSpecs.services))
        assertEquals(3, servicesAndSpecs.allSpecs.size)
        // The r2 build at t3 is left out, so the range excludes its end.
        assertEquals(listOf("r1 s1:GET /pets/{id},POST /pets"), render(listing.listServicesBetween(t2, t3, null)))
        // r2 is absent because its build at t3 changed only a count.
        assertEquals(listOf("r1 s1:GET /pets/{id},POST /pets", "r3 s1:"), render(listing.listChangedServicesBetween(t2, t3.plusSeconds(1), null)))
        assertEquals(listOf("r2 s1:GET /pets/7"), render(listing.listServicesAsOf(t3, "s1").filter { it.repoId == "r2" }))
        assertEquals(emptyList<String>(), render(listing.listServicesAsOf(t3, "s2")))
    }
}
