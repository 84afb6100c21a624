/*
 * Sends build reports as JSON POST requests to an Insights server, picking a path under api/builds
 * for each kind of report. Each public entry point builds its target URL from the given base and
 * passes the body to one private sender. The sender serializes the body, sets the license header
 * and an optional token header, blocks until the response arrives, and throws unless the status is
 * 200. The raw-report path first wraps an arbitrary body in a request that also carries publisher,
 * build and config details.
 */
package io.ralraro.reporter.internal.insights

import com.fasterxml.jackson.databind.JsonNode
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ralraro.commons.net.HTTP_CLIENT
import io.ralraro.commons.net.INSECURE_HTTP_CLIENT
import io.ralraro.commons.net.applyDefaultHeaders
import io.ralraro.reporter.RawReportType
import io.ralraro.reporter.ReportConfig
import io.ralraro.reporter.api.client.JarVersionInfo
import io.ralraro.reporter.api.client.OBJECT_MAPPER
import io.ralraro.reporter.commands.InsightsReportOptions
import io.ralraro.reporter.dto.CtrfBuildReportPublisher
import io.ralraro.reporter.dto.RawBuildReportParameters
import io.ralraro.reporter.dto.RawBuildReportRequest
import io.ralraro.reporter.internal.dto.ctrf.CtrfBccBuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.internal.InternalLogging
import kotlinx.coroutines.runBlocking
import java.util.UUID

object InsightsReportPublisher {

    fun publishCtrfReport(
        url: Url,
        report: CtrfBuildReport,
        uuid: UUID,
        token: String? = null,
        insecure: Boolean = false,
        verbose: Boolean = false
    ) {
        sendReport(URLBuilder(url).appendPathSegments("api", "builds", "reports").build(), report, uuid, token, insecure, verbose)
    }

    fun publishBccReport(
        url: Url,
        report: CtrfBccBuildReport,
        uuid: UUID,
        token: String? = null,
        insecure: Boolean = false,
        verbose: Boolean = false
    ) {
        sendReport(URLBuilder(url).appendPathSegments("api", "builds", "bcc-reports").build(), report, uuid, token, insecure, verbose)
    }

    fun publishRawReport(
        url: Url,
        reportName: String,
        type: RawReportType,
        body: Any,
        uuid: UUID,
        options: InsightsReportOptions,
        sourceLabel: String? = null,
        config: ReportConfig,
        insecure: Boolean = false,
        verbose: Boolean = false,
        silent: Boolean = false
    ) {
        // valueToTree turns any object into a generic JSON tree, so the raw payload needs no fixed
        // type.
        val payload: JsonNode = OBJECT_MAPPER.valueToTree(body)
        // Identifies the sender as "groupId:artifactId" plus the version reported by
        // JarVersionInfo.
        val publisher = CtrfBuildReportPublisher(
            tool = JarVersionInfo.INSTANCE.let { "${it.groupId}:${it.artifactId}" },
            version = JarVersionInfo.INSTANCE.version
        )
        // runAttempt falls back to "1" when the options carry none.
        val buildInfo = RawBuildReportParameters(
            ci = options.ci, id = options.buildId, runAttempt = options.runAttempt ?: "1",
            repositoryId = options.repoId, repositoryName = options.repoName,
            repositoryUrl = options.repoUrl, branchName = options.branchName
        )
        // Unlike the other entry points, this one takes its token from the options rather than
        // from a parameter.
        sendReport(
            url = URLBuilder(url).appendPathSegments("api", "builds", "raw-reports").build(),
            body = RawBuildReportRequest(
                name = reportName, type = type, metadata = options.metadata,
                payload = payload, publisher = publisher, build = buildInfo,
                source = sourceLabel, path = config.path, json = config.json
            ), uuid = uuid, token = options.token,
            insecure = insecure, verbose = verbose, silent = silent
        )
    }

    /**
     * silent suppresses all console output even when verbose is set, but the debug log line is
     * still written.
     */
    private fun sendReport(url: Url, body: Any, uuid: UUID, token: String?, insecure: Boolean, verbose: Boolean, silent: Boolean = false) {
        // runBlocking holds the calling thread until the response is handled, so callers get a
        // synchronous result and see a failure as a thrown exception.
        runBlocking {
            // Serialized once, so the printed body is exactly the text that gets sent.
            val requestBody = OBJECT_MAPPER.writeValueAsString(body)
            if (verbose && !silent) println("Posting report to $url:")
            InternalLogging.logger().debug("Posting report to {}", url)
            // A blank or whitespace-only token becomes null and no X-Auth-Token header is sent;
            // " abc " becomes "abc".
            val authToken = token?.trim()?.takeIf(String::isNotBlank)
            if (verbose && !silent) {
                println("Request Body:")
                println(requestBody)
            }
            // The insecure client is used only when explicitly requested
            val client = if (insecure) INSECURE_HTTP_CLIENT else HTTP_CLIENT
            client.post(url) {
                applyDefaultHeaders()
                // The license header is sent on every request, whether or not a token is present.
                header("Authorization", "license $uuid")
                header("Content-Type", ContentType.Application.Json.toString())
                // A token of "abc" is sent as "Bearer abc", while "bearer abc" is sent as it is.
                authToken?.let { header("X-Auth-Token", ensureBearerPrefix(it)) }
                setBody(requestBody)
            }.let { response ->
                val responseContent = response.bodyAsText()
                if (verbose && !silent) {
                    println("Response Headers:")
                    response.headers.forEach { name, values -> println("$name: ${values.joinToString()}") }
                    println("Response Body:")
                    println(responseContent)
                }
                // check throws IllegalStateException for any other status, including other 2xx
                // codes such as 201 or 204.
                check(response.status.value == 200) {
                    "Failed to post build report to Ralraro Insights: ${response.status.value} $responseContent"
                }
            }
        }
    }

    private fun ensureBearerPrefix(token: String): String {
        // The match ignores case and needs the trailing space, so "Bearerabc" becomes
        // "Bearer Bearerabc".
        return if (token.startsWith("Bearer ", ignoreCase = true)) token else "Bearer $token"
    }
}
