package yo.lib.mp.model.options

import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import units.UnitManager

import core.Logger
import rs.lib.mp.thread.ThreadUtil

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

object UnitSystemOptions : OptionsNode("unitSystem") {
    private val onUnitManagerChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    /**
     * A missing "selected" falls back to UnitManager.getDefaultId(); an unknown id is logged and replaced by "us",
     * which must resolve or checkNotNull throws.
     */
    override fun doReadJson(json: JsonObject?) {
        var id = rs.lib.mp.json.JsonUtil.getString(json, "selected")
        if (id == null) {
            id = UnitManager.getDefaultId()
        }
        var unitSystem = UnitManager.findUnitSystem(id)
        if (unitSystem == null) {
            Logger.warning("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = UnitManager.findUnitSystem(id)
            checkNotNull(unitSystem)
        }
        // Custom settings are applied only for the "custom" id; a missing node is logged and the
        // unit system is left as it was.
        if (id == "custom" && json != null) {
            val customSystemNode = rs.lib.mp.json.JsonUtil.getJsonObject(json, "customUnitSystem")
            if (customSystemNode == null) {
                Logger.warning("customUnitSystem node missing")
            } else {
                unitSystem.readJson(customSystemNode)
                unitSystem.fillMissingWithMetric()
            }
        }
        // Selecting the id and adding the change listener run inside the block given to execute(),
        // and each change then invalidates this node.
        ThreadUtil.current().execute {
            UnitManager.select(id)
            UnitManager.onChange.add(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitSystem = UnitManager.selected
        var id = unitSystem.id
        rs.lib.mp.json.JsonUtil.putString(parent, "selected", id)
        // The empty map is put into parent before unitSystem.writeJson fills it.
        if (id == "custom") {
            val customSystemMap = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(customSystemMap)
            unitSystem.writeJson(customSystemMap)
        }
    }
}
