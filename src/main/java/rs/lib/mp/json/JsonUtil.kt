package rs.lib.mp.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Helpers over kotlinx JSON elements.
 */
object JsonUtil {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun stringify(element: JsonElement?): String = Json.encodeToString(JsonElement.serializer(), element ?: JsonNull)
}
