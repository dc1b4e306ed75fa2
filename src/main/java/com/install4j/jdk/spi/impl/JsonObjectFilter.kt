/*
 * Checks whether a value is an org.json JSONObject.
 */
package com.install4j.jdk.spi.impl

import org.json.JSONObject

object JsonObjectFilter {
    fun isJsonObject(value: Any?): Boolean {
        return value is JSONObject
    }
}
