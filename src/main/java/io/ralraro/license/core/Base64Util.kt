/*
 * Writes the Base64 body and the begin/end markers of a licence file.
 */
package io.ralraro.license.core

import java.util.Base64

object Base64Util {
    fun beginHeader(name: String): String = "-----BEGIN $name-----"

    fun endHeader(name: String): String = "-----END $name-----"

    /**
     * The bytes as MIME Base64 lines, without the begin and end markers.
     */
    fun encodeWithoutHedaer(bytes: ByteArray): String =
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(bytes)
}
