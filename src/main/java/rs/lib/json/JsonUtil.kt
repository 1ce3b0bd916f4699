package rs.lib.json

import org.json.JSONObject

/** Helpers over org.json objects: values read by key with a default, and puts. */
object JsonUtil {
    @JvmStatic
    fun getBoolean(json: JSONObject, key: String, default: Boolean): Boolean = json.optBoolean(key, default)

    /**
     * A missing key or a JSON null gives the default, and any other value comes back as its text.
     */
    @JvmStatic
    fun getString(json: JSONObject, key: String, default: String? = null): String? =
        if (json.isNull(key)) default else json.optString(key)

    @JvmStatic
    fun getLong(json: JSONObject, key: String, default: Long): Long = json.optLong(key, default)

    @JvmStatic
    fun setBoolean(json: JSONObject, key: String, value: Boolean) {
        json.put(key, value)
    }

    /** A null value removes the key. */
    @JvmStatic
    fun setString(json: JSONObject, key: String, value: String?) {
        json.put(key, value)
    }

    @JvmStatic
    fun setLong(json: JSONObject, key: String, value: Long) {
        json.put(key, value)
    }
}
