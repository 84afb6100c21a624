/*
 * Checks that LicenseGenerator.renderLicense, reached through an anonymous subclass, turns a
 * LicenseV3 into text framed by BEGIN and END markers. Readable '---' header lines sit around a
 * Base64 body that license3j reads back as a signed License. Headers show values for people, while
 * the signed features keep the raw values.
 */
package io.ralraro.license.generator.signing

import io.ralraro.license.core.LicenseV3
import io.ralraro.license.core.UserType
import io.ralraro.license.core.model.LicenseType
import javax0.license3j.License
import javax0.license3j.crypto.LicenseKeyPair
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URL
import java.util.Base64
import java.util.UUID

class LicenseGeneratorTest {
    /**
     * A fresh 2048-bit RSA pair is created per test instance, and its public key verifies the
     * rendered signature.
     */
    private val keyPair = LicenseKeyPair.Create.from("RSA", 2048)
    private val generator = object : LicenseGenerator(keyPair) {
        fun render(licenseInfo: LicenseV3) = renderLicense(licenseInfo)
    }
    private val licenseId = UUID.randomUUID()

    private fun licence(rateLimit: Int) = LicenseV3(
        "Acme", DateTime(2026, 1, 1, 12, 0, DateTimeZone.forOffsetHours(2)), Period.years(1), LicenseType.COMMERCIAL,
        rateLimit, "org-1", URL("https://insights.example.test"), licenseId, UserType.ORGANISATION,
    )

    private fun read(text: String): License {
        // Header lines and markers all start with '---', so this filter leaves only the Base64
        // body lines.
        val body = text.lines().filter { it.isNotBlank() && !it.startsWith("---") && !it.startsWith("-----") }
        return License.Create.from(Base64.getMimeDecoder().decode(body.joinToString("")))
    }

    @Test
    fun `renders signed licence text between markers with readable headers`() {
        val text = generator.render(licence(100))
        val lines = text.lines()

        assertEquals("-----BEGIN LICENSE-----", lines.first())
        assertEquals("-----END LICENSE-----", lines.last())
        assertTrue("--- Licensee: Acme" in lines)
        assertTrue("--- Start date: 2026-01-01 12:00:00 +02:00" in lines)
        assertTrue("--- End date: 2027-01-01 12:00:00 +02:00" in lines)
        assertTrue("--- Rate limit: 100" in lines)
        assertTrue("--- License ID: $licenseId" in lines)
        val license = read(text)
        assertTrue(license.isOK(keyPair.pair.public))
        // A key from another pair must fail verification.
        assertFalse(license.isOK(LicenseKeyPair.Create.from("RSA", 2048).pair.public))
        // The header keeps the +02:00 offset, but the signed start date is stored in UTC, so 12:00
        // becomes 10:00Z.
        assertEquals("2026-01-01T10:00:00.000Z", license["startDate"].string)
        assertEquals(licenseId, license["licenseId"].uuid)
        assertEquals("https://insights.example.test", license["insightsServerURL"].string)
    }

    @Test
    fun `rate limit -1 reads Unlimited in the header and stays -1 in the signed features`() {
        val text = generator.render(licence(-1))
        assertTrue("--- Rate limit: Unlimited" in text.lines())
        // Unlimited is header text only; the feature keeps the raw -1.
        assertEquals(-1, read(text)["rateLimit"].int)
    }
}
