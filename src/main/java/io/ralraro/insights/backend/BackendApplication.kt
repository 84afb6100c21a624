/*
 * Starts the insights backend.
 */
package io.ralraro.insights.backend

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

/**
 * Component scanning starts at this class's package, so the Spring components in the packages
 * below it are picked up.
 */
@SpringBootApplication
class BackendApplication

fun main(args: Array<String>) {
    runApplication<BackendApplication>(*args)
}
