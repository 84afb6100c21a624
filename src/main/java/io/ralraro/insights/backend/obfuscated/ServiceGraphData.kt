/*
 * Holds a service graph's service nodes and warning summaries as a single value.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning

data class ServiceGraphData(
    val services: List<ServiceNode>,
    val warningSummaries: List<ServiceWarning>
)
