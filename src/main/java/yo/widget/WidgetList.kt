package yo.widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The app's home-screen widgets, each kept as its JSON object under its id. */
class WidgetList {
    /**
     * Keeps insertion order, so widgets are written back in the order they were read.
     */
    private val widgets = LinkedHashMap<String, JsonObject>()

    fun readJson(json: JsonObject?) {
        widgets.clear()
        // Entries that are not objects are dropped, so writeJson writes back only the objects.
        json?.forEach { (id, widget) -> if (widget is JsonObject) widgets[id] = widget }
    }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        parent.putAll(widgets)
    }
}
