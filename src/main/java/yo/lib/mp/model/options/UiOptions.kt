/*
 * Defines the "ui" options tree, a root node with one "hud" child that owns three further child
 * nodes. Every var is an observable delegate that passes the property, old value and new value to
 * invalidateOnChange. Each node's doReadJson fills its fields from a possibly null JsonObject and
 * falls back to a default when a key is absent. doWriteJson puts the current values back into the
 * parent map. The init blocks join the nodes with addChild, and touching UiOptions builds the
 * whole tree.
 */
package yo.lib.mp.model.options

import device.ScreenInfo
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil

object UiOptions : OptionsNode("ui") {
    object Hud : OptionsNode("hud") {
        object Inspector : OptionsNode("inspector") {
            /**
             * The starting value comes from isVisibleByDefault, which reads the screen info once,
             * when Inspector is first initialized.
             */
            var isVisible: Boolean by Delegates.observable(isVisibleByDefault()) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }
            var isPageChanged: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            // Tall when the scaled 271 size, truncated to whole pixels, is under 45% of ScreenInfo.getLongSidePx()
            private fun isTallPhone(): Boolean {
                // When ScreenInfo.isPhone() is false the phone never counts as tall, so no size is
                // computed.
                if (!ScreenInfo.isPhone()) return false
                // Worked example: with a scale of 1.5, 271 * 1.5 = 406.5 truncates to 406. On a
                // long side of 1000 px, 406 / 1000 = 0.406, which is under 0.45, so the phone
                // counts as tall.
                val widthPx = (271 * rs.lib.mp.pixi.UiDpi.scale(device.DeviceInfo.uiDpiIndex)).toInt().toFloat()
                return widthPx / ScreenInfo.getLongSidePx() < 0.45f
            }

            private fun isVisibleByDefault(): Boolean {
                // Tablets and TVs show the inspector by default whatever their size.
                return isTallPhone() || ScreenInfo.isTablet() || ScreenInfo.isTv()
            }

            override fun doReadJson(json: JsonObject?) {
                // When "visible" is missing, the default is worked out again from the current
                // screen, not taken from the value set at startup.
                isVisible = JsonUtil.getBoolean(json, "visible", isVisibleByDefault())
                isPageChanged = JsonUtil.getBoolean(json, "pageChanged", false)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.putBoolean(parent, "visible", isVisible)
                // "visible" is always written, while "pageChanged" is passed along with its
                // default of false.
                JsonUtil.putBooleanWithDefault(parent, "pageChanged", isPageChanged, false)
            }
        }

        object LandscapeOrganizer : OptionsNode("landscapeOrganizer") {
            /**
             * The explicit type argument lets the delegate start at null and hold a String later.
             */
            var lastGeoLocationCityId: String? by Delegates.observable<String?>(null) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doReadJson(json: JsonObject?) {
                // The JSON key "lastGeoLocationId" differs from the property name, so reads and
                // writes must keep using this same key.
                lastGeoLocationCityId = JsonUtil.getString(json, "lastGeoLocationId", null)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.putString(parent, "lastGeoLocationId", lastGeoLocationCityId)
            }
        }

        object LocationSearchController : OptionsNode("locationSearchController") {
            /**
             * This one constant serves as the starting value, the read fallback and the write
             * default.
             */
            const val KEYBOARD_VISIBLE = true

            var isKeyboardVisible: Boolean by Delegates.observable(KEYBOARD_VISIBLE) { property, oldValue, newValue ->
                invalidateOnChange(property, oldValue, newValue)
            }

            override fun doReadJson(json: JsonObject?) {
                isKeyboardVisible = JsonUtil.getBoolean(json, "keyboardVisible", KEYBOARD_VISIBLE)
            }

            override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
                JsonUtil.putBooleanWithDefault(parent, "keyboardVisible", isKeyboardVisible, KEYBOARD_VISIBLE)
            }
        }

        const val VISIBLE = true

        var isVisible: Boolean by Delegates.observable(VISIBLE) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        @JvmField
        val inspector = Inspector
        @JvmField
        val locationSearchController = LocationSearchController
        @JvmField
        val landscapeOrganizer = LandscapeOrganizer

        override fun doReadJson(json: JsonObject?) {
            isVisible = JsonUtil.getBoolean(json, "visible", VISIBLE)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBooleanWithDefault(parent, "visible", isVisible, VISIBLE)
        }

        /**
         * This block comes after the vals above, so inspector, locationSearchController and
         * landscapeOrganizer are already assigned when they are added.
         */
        init {
            addChild(inspector)
            addChild(locationSearchController)
            addChild(landscapeOrganizer)
        }
    }

    @JvmField
    val hud = Hud

    /**
     * Referencing hud here initializes Hud, and Hud's own init then adds its three children.
     */
    init {
        addChild(hud)
    }
}
