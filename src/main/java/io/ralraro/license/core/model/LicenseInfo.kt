/*
 * The base licence data: who holds it, its type, when it starts, how long it lasts and its rate
 * limit (-1 for unlimited).
 */
package io.ralraro.license.core.model

import org.joda.time.DateTime
import org.joda.time.Period

enum class LicenseType { TRIAL, COMMERCIAL }

open class LicenseInfo(
    val licensee: String,
    val startDate: DateTime,
    val duration: Period,
    val licenseType: LicenseType,
    val rateLimit: Int,
) {
    val endDate: DateTime
        get() = startDate.plus(duration)
}
