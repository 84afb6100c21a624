/*
 * Spring-managed factory that builds a new SpecListingService on each call, and every instance it
 * creates shares the one injected ServiceRepository.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import org.springframework.stereotype.Service

@Service
class AnalysisFactory(
    private val specificationStore: ServiceRepository
) {
    fun create(
            serviceKey: String,
            operations: Map<String, Set<CentralRepoSpecificationOperation>>,
            ): SpecListingService {
        // The operations map is handed over as given, with no filtering here.
        return SpecListingService(
                specRepository = specificationStore,
                ownerName = serviceKey,
                operationsBySpecId = operations
        )
    }
}
