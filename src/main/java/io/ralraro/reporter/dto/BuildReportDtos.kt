/*
 * Bodies the reporter posts to the Insights server.
 */
package io.ralraro.reporter.dto

import com.fasterxml.jackson.databind.JsonNode
import io.ralraro.reporter.RawReportType

/**
 * The tool name and version sent as the publisher of a report.
 */
data class CtrfBuildReportPublisher(val tool: String, val version: String)

/**
 * The build a raw report belongs to. Unlike BuildMetaData, runAttempt cannot be null here.
 */
data class RawBuildReportParameters(
    val ci: Boolean,
    val id: String?,
    val runAttempt: String,
    val repositoryId: String?,
    val repositoryName: String?,
    val repositoryUrl: String?,
    val branchName: String?,
)

/**
 * payload holds the report as a JSON tree, while name and type identify it. build and publisher
 * tell the server where it came from.
 */
data class RawBuildReportRequest(
    val name: String,
    val type: RawReportType,
    val metadata: Map<String, String>,
    val payload: JsonNode,
    val publisher: CtrfBuildReportPublisher,
    val build: RawBuildReportParameters,
    val source: String?,
    val path: String?,
    val json: String?,
)
