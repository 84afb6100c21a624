/*
 * The Ralraro config file a report was made with: its path and its content as JSON.
 */
package io.ralraro.reporter

data class ReportConfig(val path: String?, val json: String?)
