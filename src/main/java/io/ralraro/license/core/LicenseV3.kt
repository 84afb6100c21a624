/*
 * A licence bound to an organisation and the Insights server it reports to.
 */
package io.ralraro.license.core

import io.ralraro.license.core.model.LicenseInfo
import io.ralraro.license.core.model.LicenseType
import org.joda.time.DateTime
import org.joda.time.Period
import java.net.URL
import java.util.UUID

enum class UserType { INDIVIDUAL, ORGANISATION }

class LicenseV3(
    licensee: String,
    startDate: DateTime,
    duration: Period,
    licenseType: LicenseType,
    rateLimit: Int,
    val organisationId: String,
    val insightsServerURL: URL,
    val licenseId: UUID,
    val userType: UserType,
) : LicenseInfo(licensee, startDate, duration, licenseType, rateLimit)
