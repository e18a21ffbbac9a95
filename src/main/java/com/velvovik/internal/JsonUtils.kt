package com.velvovik.internal

import org.json.JSONArray
import org.json.JSONObject

internal object JsonUtils {

    /**
     * Copies a JSON object into a mutable map. Nested objects become maps and arrays become lists;
     * JSON null becomes null.
     */
    @JvmStatic
    fun toMap(json: JSONObject): MutableMap<String, Any?> {
        val map = HashMap<String, Any?>(json.length())
        for (key in json.keys()) {
            map[key] = unwrap(json.opt(key))
        }
        return map
    }

    private fun unwrap(value: Any?): Any? = when (value) {
        // org.json stores null values as the JSONObject.NULL sentinel, and it becomes a real null
        // here.
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> List(value.length()) { unwrap(value.opt(it)) }
        else -> value
    }
}
