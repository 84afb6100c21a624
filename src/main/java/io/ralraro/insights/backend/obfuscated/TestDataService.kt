/*
 * Keeps the test data that a legacy build carried with it, against the service made from it.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component

@Component
class TestDataService(private val jdbcTemplate: NamedParameterJdbcTemplate) {
    fun processBuildTestData(buildId: Long, build: ServiceBuild) {
        jdbcTemplate.update(
            "INSERT INTO service_test_data (service_id, service_build_id, test_data_json) " +
                "VALUES (:serviceId, :serviceBuildId, :testDataJson)",
            mapOf("serviceId" to buildId, "serviceBuildId" to build.id, "testDataJson" to build.testDataJson),
        )
    }
}
