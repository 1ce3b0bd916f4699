/*
 * Defines the "wallpaper" options node with five flags and four child nodes (parallax, sound,
 * shift, inspector). Every property uses Delegates.observable, so each assignment, including those
 * done while reading JSON, passes the old and new values to invalidateOnChange. doReadJson loads
 * each field from its key with a default. doWriteJson passes the same default to
 * putBooleanWithDefault, so the two defaults must stay in step. Only the shift node computes its
 * default at run time, from the screen size and a host setting.
 */
package app.settings

import app.host.AppHost
import device.DeviceInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil as JsonElementUtil
import yo.lib.mp.model.options.OptionsNode
import kotlin.properties.Delegates

object WallpaperOptions : OptionsNode("wallpaper") {
    @JvmField
    val parallax = ParallaxOptions()
    @JvmField
    val sound = SoundOptions()
    @JvmField
    val shift = ShiftOptions()
    @JvmField
    val inspector = InspectorOptions()

    @JvmStatic
    var isDynamicMode by Delegates.observable(true, ::invalidateOnChange)

    @JvmStatic
    var isCentered by Delegates.observable(true, ::invalidateOnChange)

    @JvmStatic
    var isLocked by Delegates.observable(false, ::invalidateOnChange)

    @JvmStatic
    var isDarkGlass by Delegates.observable(false, ::invalidateOnChange)

    @JvmStatic
    var isDarkStatusBarBackground by Delegates.observable(true, ::invalidateOnChange)

    /**
     * Kotlin runs property initializers and init in declaration order. The four child fields are
     * therefore already built when they are added here.
     */
    init {
        addChild(parallax)
        addChild(sound)
        addChild(shift)
        addChild(inspector)
    }

    override fun doReadJson(json: JsonObject?) {
        // Some keys differ from the property names, such as "dynamic" and "lock". Renaming a key
        // would make saved values read back as their defaults.
        isDynamicMode = JsonElementUtil.getBoolean(json, "dynamic", true)
        isCentered = JsonElementUtil.getBoolean(json, "centered", true)
        isLocked = JsonElementUtil.getBoolean(json, "lock", false)
        isDarkGlass = JsonElementUtil.getBoolean(json, "darkGlass", false)
        isDarkStatusBarBackground = JsonElementUtil.getBoolean(json, "darkStatusBarBackground", true)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonElementUtil.putBooleanWithDefault(parent, "dynamic", isDynamicMode, true)
        JsonElementUtil.putBooleanWithDefault(parent, "centered", isCentered, true)
        JsonElementUtil.putBooleanWithDefault(parent, "lock", isLocked, false)
        JsonElementUtil.putBooleanWithDefault(parent, "darkGlass", isDarkGlass, false)
        JsonElementUtil.putBooleanWithDefault(parent, "darkStatusBarBackground", isDarkStatusBarBackground, true)
    }

    class ParallaxOptions : OptionsNode("parallax") {
        var isEnabled by Delegates.observable(false, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonElementUtil.getBoolean(json, "enabled", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonElementUtil.putBooleanWithDefault(parent, "enabled", isEnabled, false)
        }
    }

    class SoundOptions : OptionsNode("sound") {
        var volume by Delegates.observable(0f, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            volume = JsonElementUtil.getFloat(json, "volume", 0f)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // Volume is always written with putFloat, unlike the boolean fields, which pass a
            // default.
            JsonElementUtil.putFloat(parent, "volume", volume)
        }

        companion object
    }

    class ShiftOptions : OptionsNode("shift") {
        var isEnabled by Delegates.observable(false, ::invalidateOnChange)

        /**
         * The default is false only when the screen is small and "wallpaper_full_screen_default"
         * is true. For example, a small screen with that setting false gives true.
         */
        private fun shouldEnableByDefault(): Boolean {
            val fullScreenDefault = AppHost.instance.settings.getBoolean("wallpaper_full_screen_default")
            return !DeviceInfo.isSmallScreen() || !fullScreenDefault
        }

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonElementUtil.getBoolean(json, "enabled", shouldEnableByDefault())
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // The default is computed again at write time. If the host setting changes after
            // reading, the new default is compared.
            JsonElementUtil.putBooleanWithDefault(parent, "enabled", isEnabled, shouldEnableByDefault())
        }
    }

    class InspectorOptions : OptionsNode("inspector") {
        var isVisible by Delegates.observable(false, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonElementUtil.getBoolean(json, "visible", false)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonElementUtil.putBooleanWithDefault(parent, "visible", isVisible, false)
        }
    }
}
