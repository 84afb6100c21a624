/*
 * The reporter's logger.
 */
package io.ralraro.reporter.internal

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gives the reporter classes one shared logger.
 */
object InternalLogging {
    /**
     * A fixed category name lets logging configuration target all reporter output at once.
     */
    private val logger: Logger = LoggerFactory.getLogger("io.ralraro.reporter")

    fun logger(): Logger = logger
}
