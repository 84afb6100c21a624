/*
 * Whether a service provides a specification's operations or consumes them.
 */
package io.ralraro.insights.backend.internal.models.enums

enum class SpecMode { PROVIDE, CONSUME }
