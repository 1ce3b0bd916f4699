package yo.lib.mp.model.options

import kotlin.reflect.KProperty

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import n6.a_2

import rs.lib.mp.json.c_2

import yo.lib.mp.model.YoModel

open class OptionsNode (val name: String){
    private var isReading = false
    private val children:MutableList<OptionsNode> = arrayListOf()
    fun addChild(child: OptionsNode) {
        children.add(child)
    }
    fun invalidate() {
        // Values set while a node reads its own JSON do not trigger a save.
        if (isReading) return
        YoModel.mpOptions.invalidate()
    }

    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        // Setting a property to the value it already holds does not trigger a save.
        if (newValue == oldValue) return
        invalidate()
    }


    fun readJson(moduleJson: JsonObject?) {
        isReading = true
        doReadJson(moduleJson)
        // The flag is cleared before the children are read, since each child sets and clears its
        // own flag.
        isReading = false
        for (child in children) {
            val childJson = c_2.n(moduleJson, child.name)
            child.readJson(childJson)
        }
    }
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        a_2.h().b()
        doWriteJson(parent)
        for (child in children) {
            var map = c_2.x(parent, child.name)
            child.writeJson(map)
        }
    }

    protected open fun doReadJson(json: JsonObject?) {}
    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {}
}
