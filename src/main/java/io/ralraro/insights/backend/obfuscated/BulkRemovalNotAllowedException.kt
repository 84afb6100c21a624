/*
 * Thrown when collaborators may not be removed in bulk from an organization.
 */
package io.ralraro.insights.backend.obfuscated

class BulkRemovalNotAllowedException(message: String) : RuntimeException(message)
