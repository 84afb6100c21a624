/*
 * Shared HTTP clients: one that checks certificates and one that accepts any certificate, for
 * servers with self-signed ones.
 */
package io.ralraro.commons.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * One client is shared by every caller; with no config block, the CIO engine checks server
 * certificates against the JVM's default trust store.
 */
val HTTP_CLIENT: HttpClient = HttpClient(CIO)

val INSECURE_HTTP_CLIENT: HttpClient = HttpClient(CIO) {
    engine {
        https {
            // Both checks return without throwing, so no chain is rejected; getAcceptedIssuers
            // lists no issuers.
            trustManager = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
        }
    }
}

/**
 * Ktor's header appends a value instead of replacing it, so applying this twice to one builder
 * sends each header twice.
 */
fun HttpRequestBuilder.applyDefaultHeaders() {
    header("User-Agent", "ralraro-reporter")
    header("Accept", "application/json")
}
