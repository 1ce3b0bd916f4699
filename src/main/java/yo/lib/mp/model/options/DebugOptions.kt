/*
 * Holds debug settings as two option nodes, a root named "debug" and a nested "parallax" node,
 * each mapping its properties to and from JSON keys. Every property is an observable delegate that
 * hands the property, old value and new value to invalidateOnChange whenever it is assigned,
 * including the assignments doReadJson makes while loading. doReadJson replaces each value from
 * the given object, using a fallback when a key is absent, and doWriteJson copies current values
 * into a mutable map. The parallax node is linked to the root only through addChild in init; the
 * root's own read and write methods never touch parallax keys.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object DebugOptions : OptionsNode("debug") {
    /**
     * Serves as both the initial value of minHoursToFillScreen and its fallback in doReadJson, so
     * a missing key restores 15.
     */
    private const val MIN_HOURS_TO_FILL_SCREEN = 15

    object Parallax: OptionsNode("parallax") {
        /**
         * Delegates.observable runs the callback after the new value is stored and on every set,
         * even when the value is unchanged; each property in both nodes follows this pattern.
         */
        var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isEnabled by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        /**
         * The -1 here matches the getInt fallback in doReadJson, so a missing "quality" key gives
         * back the initial state.
         */
        var quality by Delegates.observable(-1) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        /**
         * NaN is both the initial value and the read fallback for focus, as it is for speedRps
         * below.
         */
        var focus by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        /**
         * Nullable, and doWriteJson writes the nested "radius" object only while this is non-null.
         */
        var radius by Delegates.observable<rs.lib.mp.pixi.Point?>(null) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isRadiusLocked by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var isSpeedVisible by Delegates.observable(false) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }
        var speedRps by Delegates.observable(Float.NaN) { property, oldValue, newValue ->
            invalidateOnChange(property, oldValue, newValue)
        }

        override fun doReadJson(json: JsonObject?) {
            isPanelVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "panel", false)
            isEnabled = rs.lib.mp.json.JsonUtil.getBoolean(json, "enabled", false)
            quality = rs.lib.mp.json.JsonUtil.getInt(json, "quality", -1)
            focus = rs.lib.mp.json.JsonUtil.getFloat(json, "focus", Float.NaN)
            val radiusJson = rs.lib.mp.json.JsonUtil.getJsonObject(json, "radius")
            // When "radius" is absent the current radius is left as it is, since no assignment
            // happens in that case.
            if (radiusJson != null) {
                radius = rs.lib.mp.pixi.Point(
                    rs.lib.mp.json.JsonUtil.getFloatValue(radiusJson, "x"),
                    rs.lib.mp.json.JsonUtil.getFloatValue(radiusJson, "y")
                )
            }
            isRadiusLocked = rs.lib.mp.json.JsonUtil.getBoolean(json, "radiusLock", false)
            isSpeedVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "speedVisible", false)
            speedRps = rs.lib.mp.json.JsonUtil.getFloat(json, "speedRps", Float.NaN)
        }

        /**
         * Every parallax key is written with plain put calls, whatever its value, unlike the root
         * node's putBooleanWithDefault calls.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            rs.lib.mp.json.JsonUtil.putBoolean(parent, "panel", isPanelVisible)
            rs.lib.mp.json.JsonUtil.putBoolean(parent, "enabled", isEnabled)
            rs.lib.mp.json.JsonUtil.putInt(parent, "quality", quality)
            rs.lib.mp.json.JsonUtil.putFloat(parent, "focus", focus)
            radius?.let {
                // The two coordinates go into a nested map under "radius"; for example, Point(3,
                // 4) is written as "radius": {"x": 3, "y": 4}, matching the nested read in
                // doReadJson.
                val radiusMap = rs.lib.mp.json.JsonUtil.ensureChildMap(parent, "radius")
                rs.lib.mp.json.JsonUtil.putFloat(radiusMap, "x", it.x)
                rs.lib.mp.json.JsonUtil.putFloat(radiusMap, "y", it.y)
            }
            rs.lib.mp.json.JsonUtil.putBoolean(parent, "radiusLock", isRadiusLocked)
            rs.lib.mp.json.JsonUtil.putBoolean(parent, "speedVisible", isSpeedVisible)
            rs.lib.mp.json.JsonUtil.putFloat(parent, "speedRps", speedRps)
        }
    }

    @JvmField
    var parallax: Parallax = Parallax

    var isPanelVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isVisibilityVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isFpsCounterVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isNanoMonitorVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isTomorrowVisible by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isA by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isB by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isC by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isDebugMode by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isLandscapesLockingDisabled by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var isSplashAdsDisabled by Delegates.observable(false) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    /**
     * Nullable with no fallback; doReadJson assigns whatever getString returns for "serverUrl", as
     * it does for locationServiceId.
     */
    var serverUrl by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var locationServiceId by Delegates.observable<String?>(null) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }
    var minHoursToFillScreen by Delegates.observable(MIN_HOURS_TO_FILL_SCREEN) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    /**
     * Initializers and init blocks run in declaration order, so parallax is already assigned when
     * this runs; moving init above the parallax declaration would pass an unassigned field to
     * addChild.
     */
    init {
        addChild(parallax)
    }

    /**
     * Reads only root keys; parallax values come from Parallax.doReadJson through the child
     * registration made in init.
     */
    override fun doReadJson(json: JsonObject?) {
        isPanelVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "panel", false)
        isVisibilityVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "visibility", false)
        isFpsCounterVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "fpsCounter", false)
        isNanoMonitorVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "nanoMonitor", false)
        isTomorrowVisible = rs.lib.mp.json.JsonUtil.getBoolean(json, "tomorrowVisible", false)
        isA = rs.lib.mp.json.JsonUtil.getBoolean(json, "a", false)
        isB = rs.lib.mp.json.JsonUtil.getBoolean(json, "b", false)
        isC = rs.lib.mp.json.JsonUtil.getBoolean(json, "c", false)
        // Unlike the other flags, a missing "on" key falls back to AppFlags.isDebug
        // rather than false. doWriteJson omits "on" whenever isDebugMode is false, so a saved
        // false reads back as that default.
        isDebugMode = rs.lib.mp.json.JsonUtil.getBoolean(json, "on", common.AppFlags.isDebug)
        isLandscapesLockingDisabled = rs.lib.mp.json.JsonUtil.getBoolean(json, "isLandscapesLockingDisabled", false)
        isSplashAdsDisabled = rs.lib.mp.json.JsonUtil.getBoolean(json, "isSplashAdsDisabled", false)
        serverUrl = rs.lib.mp.json.JsonUtil.getString(json, "serverUrl")
        locationServiceId = rs.lib.mp.json.JsonUtil.getString(json, "locationServiceId")
        // Example: {"minHoursToFillScreen": 8} sets 8, while an object without the key sets 15.
        minHoursToFillScreen = rs.lib.mp.json.JsonUtil.getInt(json, "minHoursToFillScreen", MIN_HOURS_TO_FILL_SCREEN)
    }

    /**
     * Each flag's write default of false matches its read fallback of false, so omitting a false
     * flag still reads back as false; "on" is the one key whose read fallback differs.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "panel", isPanelVisible, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "visibility", isVisibilityVisible, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "fpsCounter", isFpsCounterVisible, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "nanoMonitor", isNanoMonitorVisible, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "tomorrowVisible", isTomorrowVisible, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "a", isA, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "b", isB, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "c", isC, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "on", isDebugMode, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "isLandscapesLockingDisabled", isLandscapesLockingDisabled, false)
        rs.lib.mp.json.JsonUtil.putBooleanWithDefault(parent, "isSplashAdsDisabled", isSplashAdsDisabled, false)
        rs.lib.mp.json.JsonUtil.putString(parent, "serverUrl", serverUrl)
        rs.lib.mp.json.JsonUtil.putString(parent, "locationServiceId", locationServiceId)
        // Always written through putInt, including when the value equals the default of 15.
        rs.lib.mp.json.JsonUtil.putInt(parent, "minHoursToFillScreen", minHoursToFillScreen)
    }
}
