/*
 * Defines the "widgets" options node, which hands both reading and writing straight to a single
 * WidgetList, unchanged.
 */
package app.settings

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import yo.lib.mp.model.options.OptionsNode
import yo.widget.WidgetList

object WidgetOptions : OptionsNode("widgets") {
    val widgets = WidgetList()

    override fun doReadJson(json: JsonObject?) {
        widgets.readJson(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        widgets.writeJson(parent)
    }
}
