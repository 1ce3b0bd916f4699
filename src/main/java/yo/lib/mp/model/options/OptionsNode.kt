/*
 * A named node of the options tree that reads and writes its own values and, recursively, each
 * child's sub-object stored under the child's name. Subclasses override doReadJson and
 * doWriteJson. Observed properties call invalidate on a real change, except while this node is
 * reading.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.thread.ThreadUtil

import rs.lib.mp.json.JsonUtil

import yo.lib.mp.model.YoModel

open class OptionsNode (val name: String){
    private var isReading = false
    private val children:MutableList<OptionsNode> = arrayListOf()
    fun addChild(child: OptionsNode) {
        children.add(child)
    }
    fun invalidate() {
        // Skips while doReadJson runs, so loading values does not trigger a save.
        if (isReading) return
        YoModel.mpOptions.invalidate()
    }

    /**
     * Equal values cause no invalidation; for example, 0.5 replaced by 0.5 does nothing.
     */
    protected fun <T> invalidateOnChange(property: KProperty<*>, oldValue: T, newValue: T) {
        if (newValue == oldValue) return
        invalidate()
    }

    /** A property that invalidates when its value changes. */
    protected fun <T> set(initial: T): ReadWriteProperty<Any?, T> = Delegates.observable(initial, ::invalidateOnChange)

    fun readJson(moduleJson: JsonObject?) {
        isReading = true
        doReadJson(moduleJson)
        // Reset before the children are read; each child guards itself with its own flag.
        isReading = false
        for (child in children) {
            val childJson = JsonUtil.getJsonObject(moduleJson, child.name)
            child.readJson(childJson)
        }
    }
    fun writeJson(parent: MutableMap<String, JsonElement>) {
        ThreadUtil.current().checkThread()
        doWriteJson(parent)
        for (child in children) {
            // ensureChildMap supplies the map stored under the child's name, and the child writes
            // into it.
            var map = JsonUtil.ensureChildMap(parent, child.name)
            child.writeJson(map)
        }
    }

    protected open fun doReadJson(json: JsonObject?) {}
    protected open fun doWriteJson(parent: MutableMap<String, JsonElement>) {}
}
