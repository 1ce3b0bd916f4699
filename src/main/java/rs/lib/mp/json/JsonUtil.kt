package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Helpers over kotlinx JSON elements.
 */
object JsonUtil {
    /**
     * Throws SerializationException on malformed text.
     */
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /**
     * A null element is written as the text null.
     */
    @JvmStatic
    fun stringify(element: JsonElement?): String = Json.encodeToString(JsonElement.serializer(), element ?: JsonNull)

    // Option nodes: values read by key with a default (a missing json or key gives the default),
    // and puts into the map a node writes.
    private fun primitive(json: JsonObject?, key: String) = json?.get(key) as? JsonPrimitive

    @JvmStatic
    fun getJsonObject(json: JsonObject?, key: String): JsonObject? = json?.get(key) as? JsonObject

    /**
     * A JSON null gives the default, because contentOrNull is null for it. A number comes back as
     * its text.
     */
    @JvmStatic
    fun getString(json: JsonObject?, key: String, default: String? = null): String? =
        primitive(json, key)?.contentOrNull ?: default

    /**
     * The primitive's text is what gets read, so the string "true" counts as true.
     */
    @JvmStatic
    fun getBoolean(json: JsonObject?, key: String, default: Boolean): Boolean =
        primitive(json, key)?.booleanOrNull ?: default

    /**
     * A value with a fraction, or outside Int range, gives the default.
     */
    @JvmStatic
    fun getInt(json: JsonObject?, key: String, default: Int): Int = primitive(json, key)?.intOrNull ?: default

    @JvmStatic
    fun getLong(json: JsonObject?, key: String, default: Long): Long = primitive(json, key)?.longOrNull ?: default

    /**
     * A non-numeric value such as true gives the default.
     */
    @JvmStatic
    fun getFloat(json: JsonObject?, key: String, default: Float): Float =
        primitive(json, key)?.floatOrNull ?: default

    /**
     * Throws when the key is missing (NoSuchElementException), holds no primitive, or holds no
     * number.
     */
    @JvmStatic
    fun getFloatValue(json: JsonObject, key: String): Float = json.getValue(key).jsonPrimitive.float

    /** A null value writes nothing. */
    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        if (value != null) map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putBoolean(map: MutableMap<String, JsonElement>, key: String, value: Boolean) {
        map[key] = JsonPrimitive(value)
    }

    /** A value equal to [default] is left out. */
    @JvmStatic
    fun putBooleanWithDefault(map: MutableMap<String, JsonElement>, key: String, value: Boolean, default: Boolean) {
        if (value != default) putBoolean(map, key, value)
    }

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }

    /** NaN and infinities go in as text, since JSON numbers have none; getFloat reads them back. */
    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        // For example, 1.5f is stored as the number 1.5 and Float.NaN as the string "NaN".
        map[key] = if (value.isFinite()) JsonPrimitive(value) else JsonPrimitive(value.toString())
    }

    /** Puts a new child object under [key] and returns its map, which the child object keeps. */
    @JvmStatic
    fun ensureChildMap(map: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> =
        LinkedHashMap<String, JsonElement>().also { map[key] = JsonObject(it) }
}
