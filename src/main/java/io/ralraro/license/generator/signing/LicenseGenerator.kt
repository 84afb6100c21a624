/*
 * Turns license data into signed, Base64-wrapped license text. renderLicense builds a license3j
 * License from a LicenseV3: buildLicense adds the base features, and buildLicenseV3 adds the
 * organisation features on top. formatLicense then signs the License with the private key,
 * serializes it and places it between begin and end markers, after plain header lines that repeat
 * key fields for people to read.
 */
package io.ralraro.license.generator.signing

import io.ralraro.license.core.Base64Util
import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.model.DateFormats
import io.ralraro.license.core.model.LicenseInfo
import javax0.license3j.Feature
import javax0.license3j.License
import javax0.license3j.crypto.LicenseKeyPair
import org.joda.time.DateTimeZone

/**
 * Only the private half of keyPair is used here, to sign.
 */
open class LicenseGenerator(private val keyPair: LicenseKeyPair) {
    private fun buildLicense(licenseInfo: LicenseInfo): License {
        return License().apply {
            add(Feature.Create.stringFeature("licensee", licenseInfo.licensee))
            // The start date is converted to UTC before it becomes a string, so the stored value
            // does not depend on the zone it came in with.
            add(Feature.Create.stringFeature("startDate", licenseInfo.startDate.withZone(DateTimeZone.UTC).toString()))
            add(Feature.Create.stringFeature("duration", licenseInfo.duration.toString()))
            add(Feature.Create.stringFeature("licenseType", licenseInfo.licenseType.name))
            add(Feature.Create.intFeature("rateLimit", licenseInfo.rateLimit))
        }
    }

    /**
     * The V3 features go into the same License as the base ones, so one signature covers all of
     * them.
     */
    private fun buildLicenseV3(licenseInfo: LicenseV3): License {
        return buildLicense(licenseInfo).apply {
            add(Feature.Create.stringFeature("organisationId", licenseInfo.organisationId))
            add(Feature.Create.stringFeature("insightsServerURL", licenseInfo.insightsServerURL.toString()))
            add(Feature.Create.uuidFeature("licenseId", licenseInfo.licenseId))
            add(Feature.Create.stringFeature("userType", licenseInfo.userType.name))
        }
    }

    // Signs the license and wraps it in a human-readable header block
    private fun formatLicense(
        licenseInfo: LicenseInfo,
        license: License,
        customLicenseHeader: String = ""
    ): String {
        // The value -1 is shown as "Unlimited" only in the readable header; the rateLimit feature
        // keeps -1.
        val rateLimit = if(licenseInfo.rateLimit == -1) "Unlimited" else licenseInfo.rateLimit
        // The license must be signed before serialized() so that the signature is part of the
        // encoded payload.
        license.sign(keyPair.pair.private, "SHA-256")

        val serializedLicense = license.serialized()

        val licenseFile = buildString {
            appendLine(Base64Util.beginHeader("LICENSE"))
            appendLine("--- Licensee: ${licenseInfo.licensee}")
            appendLine("--- License type: ${licenseInfo.licenseType}")
            appendLine("--- Start date: ${DateFormats.displayFormatter().print(licenseInfo.startDate)}")
            appendLine("--- End date: ${DateFormats.displayFormatter().print(licenseInfo.endDate)}")
            appendLine("--- Rate limit: $rateLimit")

            // The custom header is written with append, so each of its lines must already end in a
            // newline, as renderLicense's appendLine calls ensure.
            if (customLicenseHeader.isNotEmpty()) {
                append(customLicenseHeader)
            }

            appendLine(Base64Util.encodeWithoutHedaer(serializedLicense))

            // Because this uses append and not appendLine, the text ends at the end marker with no
            // trailing newline.
            append(Base64Util.endHeader("LICENSE"))
        }

        return licenseFile
    }

    protected fun renderLicense(licenseInfo: LicenseV3): String {
        val license = buildLicenseV3(licenseInfo)

        // These header lines are display text only; the values they show are also signed as
        // features.
        val customLicenseHeader = buildString {
            appendLine("--- Ralraro Organisation ID: ${licenseInfo.organisationId}")
            appendLine("--- Ralraro Insights Server: ${licenseInfo.insightsServerURL}")
            appendLine("--- License ID: ${licenseInfo.licenseId}")
        }

        return formatLicense(licenseInfo, license, customLicenseHeader)
    }
}
