/*
 * Lists services for an owner, either at one instant or within a time window, and narrows each
 * service's specifications to the operations found in a fixed map of central-repository operations
 * keyed by specId. Each public method fetches through ServiceRepository using ownerName, then runs
 * filterServices with two flags. Those flags decide whether specifications with no matched
 * operations, and services left with no specifications, survive.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import java.time.Instant

class SpecListingService(
    private val specRepository: ServiceRepository,
    private val ownerName: String,
    private val operationsBySpecId: Map<String, Set<CentralRepoSpecificationOperation>>
) {
    fun listServicesAsOf(asOf: Instant, specId: String?): List<Service> {
        val services = specRepository.findServicesAsOf(ownerName, asOf, specId, true)
        return filterServices(services, operationsBySpecId, keepInactiveSpecs = false, keepServicesWithoutSpecs = false)
    }

    fun listServicesWithSpecs(asOf: Instant, specId: String?): List<Service> {
        return buildServicesAndSpecs(asOf, specId).services
    }

    /**
     * Returns the filtered services together with the raw, unfiltered repository result, so
     * callers can still see specifications the filter removed.
     */
    fun buildServicesAndSpecs(asOf: Instant, specId: String?): ServicesAndSpecs {
        val allSpecs = specRepository.findServicesAsOf(ownerName, asOf, specId, true)
        val services = filterServices(
            services = allSpecs,
            operationsBySpecId = operationsBySpecId,
            keepInactiveSpecs = false,
            keepServicesWithoutSpecs = true
        )
        return ServicesAndSpecs(
            services = services,
            allSpecs = allSpecs
        )
    }

    /**
     * Same as listServicesAsOf except that the repository call omits the fourth argument.
     */
    fun listAllServices(asOf: Instant, specId: String?): List<Service> {
        val services = specRepository.findServicesAsOf(ownerName, asOf, specId)
        return filterServices(services, operationsBySpecId, keepInactiveSpecs = false, keepServicesWithoutSpecs = false)
    }

    fun listServicesBetween(start: Instant, end: Instant, specId: String?): List<Service> {
        val services = specRepository.findServicesBetween(ownerName, start, end, specId)
        return filterServices(services, operationsBySpecId, keepInactiveSpecs = false, keepServicesWithoutSpecs = false)
    }

    /**
     * Keeps specifications with zero matched operations, so a changed service stays listed with
     * empty operation sets.
     */
    fun listChangedServicesBetween(start: Instant, end: Instant, specId: String?): List<Service> {
        val services = specRepository.findChangedServicesBetween(ownerName, start, end, specId)
        return filterServices(services, operationsBySpecId, keepInactiveSpecs = true, keepServicesWithoutSpecs = false)
    }

    /**
     * The operationsBySpecId parameter shadows the field of the same name; every caller passes
     * that field.
     */
    private fun filterServices(
        services: List<Service>,
        operationsBySpecId: Map<String, Set<CentralRepoSpecificationOperation>>,
        keepInactiveSpecs: Boolean,
        keepServicesWithoutSpecs: Boolean
    ): List<Service> {
        return services.mapNotNull { service ->
            val specs = service.specifications.mapNotNull specs@{ spec ->
                val operations = operationsBySpecId[spec.specId]
                // A specId missing from the map keeps the original specification untouched, only
                // when keepServicesWithoutSpecs is set; otherwise it is dropped.
                if (operations == null) return@specs if (keepServicesWithoutSpecs) spec else null
                // Providers are matched with providesCentralRepoOperation and consumers with
                // stubMatchCentralRepoOperation, each against any operation registered under the
                // specId.
                val matchedOperations = spec.operations.filter { operation ->
                    when (spec.mode) {
                        SpecMode.PROVIDE -> operations.any { operation.providesCentralRepoOperation(it) }
                        SpecMode.CONSUME -> operations.any { operation.stubMatchCentralRepoOperation(it) }
                    }
                }.toMutableSet()

                if (matchedOperations.isEmpty() && !keepInactiveSpecs) return@specs null
                // A fresh specification carrying only the matched operations; other fields take their defaults
                ServiceSpecification(
                    id = spec.id,
                    specId = spec.specId,
                    specSourceType = spec.specSourceType,
                    specRepoUrl = spec.specRepoUrl,
                    specBranch = spec.specBranch,
                    specPath = spec.specPath,
                    specType = spec.specType,
                    protocol = spec.protocol,
                    mode = spec.mode,
                    service = service,
                    operations = matchedOperations
                )
            }.toMutableSet()
            // For example, a service with one unknown specId and one specification with no matches
            // is dropped by listServicesAsOf but kept by buildServicesAndSpecs, holding the
            // unknown one.
            if (specs.isEmpty() && !keepInactiveSpecs && !keepServicesWithoutSpecs) return@mapNotNull null
            // The rebuilt specifications still reference the input service, not this copy.
            service.copy(specifications = specs)
        }
    }
}
