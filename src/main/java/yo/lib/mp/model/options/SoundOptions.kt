/*
 * Sound node of the options tree, holding one volume value that defaults to 0.5 and is stored
 * under the key volume.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

object SoundOptions: OptionsNode("sound") {
    const val VOLUME = 0.5f
    /**
     * Changing volume, for example from 0.5 to 0.8, invalidates the options; reading JSON sets it
     * without doing so.
     */
    var volume by Delegates.observable(VOLUME) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }


    override fun doReadJson(moduleJson: JsonObject?) {
        // VOLUME is passed as the default for the volume key.
        volume = JsonUtil.getFloat(moduleJson, "volume", VOLUME)
    }
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putFloat(parent, "volume", volume)
    }
}
