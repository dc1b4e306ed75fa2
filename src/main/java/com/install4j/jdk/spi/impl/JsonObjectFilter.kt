package com.install4j.jdk.spi.impl

import org.json.JSONObject

object JsonObjectFilter {
    fun isJsonObject(o: Any?): Boolean {
        // False for null and for arrays or other non-object values.
        return o is JSONObject
    }
}
