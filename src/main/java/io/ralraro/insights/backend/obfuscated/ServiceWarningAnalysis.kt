/*
 * Bundles warning results two ways: per-node warnings grouped by service key, plus a flat list of
 * warning summaries.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNodeWarning
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning

data class ServiceWarningAnalysis(
    val warningsByServiceKey: Map<String, List<ServiceNodeWarning>>,
    val warningSummaries: List<ServiceWarning>,
)
