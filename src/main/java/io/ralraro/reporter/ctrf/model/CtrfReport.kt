/*
 * A test report in the Common Test Report Format; its content is kept as the JSON tree it came in.
 */
package io.ralraro.reporter.ctrf.model

import com.fasterxml.jackson.annotation.JsonAnyGetter
import com.fasterxml.jackson.annotation.JsonAnySetter

class CtrfReport {
    @get:JsonAnyGetter
    val fields: MutableMap<String, Any?> = linkedMapOf()

    @JsonAnySetter
    fun set(name: String, value: Any?) {
        fields[name] = value
    }
}
