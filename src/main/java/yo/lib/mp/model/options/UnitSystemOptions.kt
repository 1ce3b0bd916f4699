package yo.lib.mp.model.options

import java.util.LinkedHashMap

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import l7.e_2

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
     * A missing "selected" falls back to e_2.b(); an unknown id is logged and replaced by "us",
     * which must resolve or checkNotNull throws.
     */
    override fun doReadJson(json: JsonObject?) {
        var id = rs.lib.mp.json.JsonUtil.getString(json, "selected")
        if (id == null) {
            id = e_2.b()
        }
        var unitSystem = e_2.g(id)
        if (unitSystem == null) {
            Logger.warning("Unexpected unit system, id=$id")
            id = "us"
            unitSystem = e_2.g(id)
            checkNotNull(unitSystem)
        }
        val unitManager = unitSystem
        // Custom settings are applied only for the "custom" id; a missing node is logged and the
        // unit system is left as it was.
        if (id == "custom" && json != null) {
            val customSystemNode = rs.lib.mp.json.JsonUtil.getJsonObject(json, "customUnitSystem")
            if (customSystemNode == null) {
                Logger.warning("customUnitSystem node missing")
            } else {
                unitManager.g(customSystemNode)
                unitManager.a()
            }
        }
        // Selecting the id and adding the change listener run inside the block given to execute(),
        // and each change then invalidates this node.
        ThreadUtil.current().execute {
            e_2.h(id)
            e_2.b.add(onUnitManagerChange)
        }
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        val unitManager = e_2.f()
        var id = unitManager.b()
        rs.lib.mp.json.JsonUtil.putString(parent, "selected", id)
        // The empty map is put into parent before unitManager.k fills it.
        if (id == "custom") {
            val customSystemMap = LinkedHashMap<String, JsonElement>()
            parent["customUnitSystem"] = JsonObject(customSystemMap)
            unitManager.k(customSystemMap)
        }
    }
}
