/*
 * Date formats shared by the licence code.
 */
package io.ralraro.license.core.model

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateFormats {
    fun displayFormatter(): DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss ZZ")
}
