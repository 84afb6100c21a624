/*
 * Filtered services together with the unfiltered repository result they came from.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service

data class ServicesAndSpecs(val services: List<Service>, val allSpecs: List<Service>)
