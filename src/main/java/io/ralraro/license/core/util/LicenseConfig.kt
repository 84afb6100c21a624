/*
 * Licence-related settings a user can change. shipDisabled comes from the system property
 * ralraro.utilization.shipDisabled, else the environment variable RALRARO_UTILIZATION_SHIP_DISABLED.
 */
package io.ralraro.license.core.util

class LicenseConfig {
    class Utilization {
        val shipDisabled: Boolean
            get() = (System.getProperty("ralraro.utilization.shipDisabled")
                ?: System.getenv("RALRARO_UTILIZATION_SHIP_DISABLED")).toBoolean()
    }

    val utilization = Utilization()

    companion object {
        val instance = LicenseConfig()
    }
}
