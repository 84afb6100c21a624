/*
 * Tests the reporter client against InsightsServerStub, a local HTTP server that records each
 * accepted request. It accepts POSTs to three upload paths, and only with an 'Authorization:
 * license ...' header. The cases cover BuildReporter.send uploading the files of a report
 * directory, InsightsReportPublisher.publishBccReport and ReportTracker sending raw reports. They
 * also cover how ReportDirectory resolves the directory through TestReportConfigProvider and its
 * system property, and the JSON values of RawReportType.
 */
package io.ralraro.reporter

import io.ralraro.stubs.InsightsServerStub
import io.ktor.http.Url
import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.ctrf.model.CtrfReport
import io.ralraro.reporter.dto.CtrfBuildReportPublisher
import io.ralraro.reporter.generated.dto.build.BuildMetaData
import io.ralraro.reporter.internal.dto.ctrf.CtrfBccBuildReport
import io.ralraro.reporter.internal.insights.InsightsReportPublisher
import io.ralraro.reporter.internal.reportdir.ReportDirectory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue

class ReporterTest {
    /**
     * Port 0 lets the system pick a free port; baseUrl reads it back, and each test instance gets
     * its own server.
     */
    private val stub = InsightsServerStub(0)
    private val baseUrl = Url("http://127.0.0.1:${stub.port()}")
    private val licenseId = UUID.randomUUID()
    private val publisher = CtrfBuildReportPublisher("tool", "1.0")

    @AfterEach
    fun stop() {
        stub.stop()
        // Clearing the property keeps a directory set by one test from reaching the next.
        System.clearProperty(TestReportConfigProvider.PROPERTY)
    }

    @Test
    fun `send uploads each json report of the configured directory with build metadata`(@TempDir dir: Path) {
        Files.writeString(dir.resolve("a.json"), """{"results":{"tool":{"name":"t"}}}""")
        // Only the .json file is uploaded; this text file must not produce a request.
        Files.writeString(dir.resolve("notes.txt"), "skipped")
        System.setProperty(TestReportConfigProvider.PROPERTY, dir.toString())
        val meta = BuildMetaData(ci = true, buildId = "b1", repositoryName = "repo")

        // The token is trimmed and prefixed with 'Bearer '.
        assertTrue(BuildReporter.send(baseUrl, licenseId, meta, ralraroConfigFilePath = "ralraro.yaml", token = " abc ", publisher = publisher))

        val sent = stub.received.single()
        assertEquals("/api/builds/reports", sent.path())
        // The license id goes in Authorization, which the server requires; any other value would
        // get 401.
        assertEquals("license $licenseId", sent.headers()["Authorization"]!!.single())
        assertEquals("Bearer abc", sent.headers()["X-Auth-Token"]!!.single())
        val body = OBJECT_MAPPER.readTree(sent.body())
        assertEquals("b1", body["build"]["buildId"].asText())
        assertEquals("tool", body["publisher"]["tool"].asText())
        assertEquals("t", body["report"]["results"]["tool"]["name"].asText())
    }

    @Test
    fun `send returns false for a missing or empty directory and for a refused upload`(@TempDir dir: Path) {
        val meta = BuildMetaData()
        // Both a missing directory and an empty one make send return false.
        assertFalse(BuildReporter.send(baseUrl, licenseId, meta, ralraroConfigFilePath = null, publisher = publisher, reportDirPath = dir.resolve("none")))
        assertFalse(BuildReporter.send(baseUrl, licenseId, meta, ralraroConfigFilePath = null, publisher = publisher, reportDirPath = dir))
        Files.writeString(dir.resolve("a.json"), "{}")
        // The extra path segment makes the server answer 404, which send reports as false instead
        // of throwing.
        assertFalse(BuildReporter.send(Url("$baseUrl/elsewhere"), licenseId, meta, ralraroConfigFilePath = null, publisher = publisher, reportDirPath = dir))
    }

    @Test
    fun `bcc report goes to bcc-reports, keeps a bearer token and fails on a non-200 answer`() {
        val report = CtrfBccBuildReport(BuildMetaData(), publisher, null, CtrfReport())
        // A token that already starts with 'bearer' is sent unchanged, with no second prefix.
        InsightsReportPublisher.publishBccReport(baseUrl, report, licenseId, token = "bearer xyz")
        assertEquals("/api/builds/bcc-reports", stub.received.single().path())
        assertEquals("bearer xyz", stub.received.single().headers()["X-Auth-Token"]!!.single())
        // Here the same non-200 answer throws IllegalStateException, unlike BuildReporter.send.
        assertThrows<IllegalStateException> { InsightsReportPublisher.publishBccReport(Url("$baseUrl/x"), report, licenseId) }
    }

    @Test
    fun `tracker sends raw reports in CI even when shipping is disabled, and skips them otherwise`() {
        System.setProperty("ralraro.utilization.shipDisabled", "true")
        try {
            val report = CtrfReport().apply { set("results", mapOf("summary" to mapOf("tests" to 2))) }
            val options = InsightsReportOptions(baseUrl.toString(), licenseId, ci = true, buildId = "b2", token = "")
            // The raw report still goes out in CI, although shipDisabled is true.
            ReportTracker.instance.send(report, RawReportType.TEST, options, ReportConfig("ralraro.yaml", "{}"))
            // received is read only after close(), so the upload has reached the server by then.
            ReportTracker.instance.close()
            val sent = stub.received.single()
            assertEquals("/api/builds/raw-reports", sent.path())
            // An empty token adds no X-Auth-Token header.
            assertEquals(null, sent.headers()["X-Auth-Token"])
            val body = OBJECT_MAPPER.readTree(sent.body())
            assertEquals("test", body["type"].asText())
            // runAttempt defaults to 1 when the options give none.
            assertEquals("1", body["build"]["runAttempt"].asText())
            assertEquals(2, body["payload"]["results"]["summary"]["tests"].asInt())
            assertEquals("ralraro.yaml", body["path"].asText())

            // With ci = false nothing is sent, so the count stays at 1.
            ReportTracker.instance.send(report, RawReportType.MOCK, options.copy(ci = false), ReportConfig(null, null))
            assertEquals(1, stub.received.size)
        } finally {
            // The property is cleared in finally so the flag never outlives this test.
            System.clearProperty("ralraro.utilization.shipDisabled")
        }
    }

    @Test
    fun `report directory comes from the registered provider, refuses a file and defaults to build reports`(@TempDir dir: Path) {
        // With the property unset, the provider gives null and the default build/reports/ralraro
        // applies.
        assertEquals(Path.of("build", "reports", "ralraro"), ReportDirectory.resolveReportDirectory())
        System.setProperty(TestReportConfigProvider.PROPERTY, dir.toString())
        assertEquals(dir, ReportDirectory.resolveReportDirectory())
        System.setProperty(TestReportConfigProvider.PROPERTY, Files.createFile(dir.resolve("f")).toString())
        // A path to a regular file is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { ReportDirectory.resolveReportDirectory() }
    }

    @Test
    fun `raw report types write and read their wire values`() {
        // Writing uses the lowercase hyphenated wire value, while reading also accepts the
        // constant name; an unknown value throws.
        assertEquals("\"spec-metadata-report\"", OBJECT_MAPPER.writeValueAsString(RawReportType.SPEC_METADATA_REPORT))
        assertEquals(RawReportType.MOCK, OBJECT_MAPPER.readValue("\"MOCK\"", RawReportType::class.java))
        assertThrows<Exception> { OBJECT_MAPPER.readValue("\"other\"", RawReportType::class.java) }
    }
}
