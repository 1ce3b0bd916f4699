/*
 * Holds notification settings as a tree of option nodes that read from and write to JSON. The
 * object stores the top-level switches and the theme, and three child nodes each store one enabled
 * flag: temperature, temperature leap and rain. Every Boolean property is observable, so each
 * assignment is passed to invalidateOnChange, including assignments made while reading JSON. When
 * JSON is read, missing keys fall back to defaults. The theme also goes through resolveTheme,
 * which weighs the stored value against the device vendor, the model and the Android version.
 */
package app.settings

import android.os.Build
import common.AppFlags
import java.util.Locale
import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import device.DeviceInfo
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.OptionsNode

object NotificationOptions: OptionsNode("notification") {
    /**
     * Its flag is stored under the key "enabled" and is true when that key is absent.
     */
    class RainOptions : OptionsNode("rain") {

        /**
         * Delegates.observable calls invalidateOnChange with the property, the old value and the
         * new value after every assignment, even when the value does not change.
         */
        var isEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "enabled", isEnabled)
        }

        companion object
    }

    class  TemperatureLeapOptions : OptionsNode("temperature_leap") {

        var isEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enabled", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "enabled", isEnabled)
        }

        companion object
    }

    /**
     * This node stores its flag under "enable", not "enabled" as its two siblings do. Renaming
     * either key would leave values saved under the old key unread, so they would come back as
     * true.
     */
    class TemperatureOptions: OptionsNode("temperature") {

        var isEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)

        override fun doReadJson(json: JsonObject?) {
            isEnabled = JsonUtil.getBoolean(json, "enable", true)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonUtil.putBoolean(parent, "enable", isEnabled)
        }

        companion object
    }

    @JvmField
    val temperature = TemperatureOptions()
    @JvmField
    val temperatureLeap = TemperatureLeapOptions()
    @JvmField
    val rain = RainOptions()

    @JvmStatic
    var isOngoingNotificationEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)
    @JvmStatic
    var isOnLockScreenEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)
    @JvmStatic
    var isForecastEnabled: Boolean by Delegates.observable(false, ::invalidateOnChange)
    @JvmStatic
    var isOngoingNotificationSystemBlocked: Boolean by Delegates.observable(false, ::invalidateOnChange)
    @JvmStatic
    var isLandscapeNotificationsEnabled: Boolean by Delegates.observable(true, ::invalidateOnChange)

    @JvmField
    var theme = "default"

    /** The notifications' master switch: the ongoing notification (key "enable"). */
    @JvmStatic
    fun areEnabled() = isOngoingNotificationEnabled

    /**
     * Kotlin runs initializers in declaration order, so this block runs after the three child
     * fields above are set. Moving it above them would hand addChild fields that are not yet
     * assigned.
     */
    init {
        addChild(temperature)
        addChild(temperatureLeap)
        addChild(rain)
    }

    private fun isFreeTrialLicense(): Boolean {
        val licenseManager = YoModel.licenseManager
        // && binds before ||, so this is (free and trial) or the forced flag. A free license that
        // is not a trial gives false unless AppFlags.forceLicenseChange is set.
        return licenseManager.isFree() && licenseManager.isTrial() || AppFlags.forceLicenseChange
    }

    override fun doReadJson(json: JsonObject?) {
        isOngoingNotificationEnabled = JsonUtil.getBoolean(json, "enable", true)
        isOnLockScreenEnabled = JsonUtil.getBoolean(json, "enableOnLockScreen", true)
        // Without a stored value, forecast defaults on only for a free trial license, or whenever
        // AppFlags.forceLicenseChange is set.
        isForecastEnabled = JsonUtil.getBoolean(json, "enableForecast", isFreeTrialLicense())
        isOngoingNotificationSystemBlocked = JsonUtil.getBoolean(json, "systemBlocked", false)
        isLandscapeNotificationsEnabled = JsonUtil.getBoolean(json, "enableLandscapeNotifications", true)
        // The stored theme is not taken as it is: resolveTheme may replace it, so doWriteJson can
        // save a different theme from the one that was read.
        theme = resolveTheme(json)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.putBoolean(parent, "enable", isOngoingNotificationEnabled)
        JsonUtil.putBoolean(parent, "enableOnLockScreen", isOnLockScreenEnabled)
        JsonUtil.putBoolean(parent, "enableForecast", isForecastEnabled)
        JsonUtil.putBoolean(parent, "enableLandscapeNotifications", isLandscapeNotificationsEnabled)
        JsonUtil.putBoolean(parent, "systemBlocked", isOngoingNotificationSystemBlocked)
        JsonUtil.putString(parent, "theme", theme)
    }

    // Listed vendors fall back to the "day" theme when none is stored; Android 10+ always uses "default"
    fun resolveTheme(json: JsonObject?): String {
        // Null when no theme is stored, so listed vendors can fall back to "day" below.
        var theme = JsonUtil.getString(json, "theme")
        // The vendor is lowercased with Locale.ROOT so matching does not depend on the device
        // language. Build.MODEL below is matched as it is, case-sensitively.
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)

        // && binds before ||. This is true for Huawei unless the model contains "Nexus" or a
        // capital "Y", for a restricted device below Android 9 (P), and for any of the five other
        // listed vendors. For example, a Huawei "ELE-L29" with no stored theme gets "day" on SDK
        // 28, while on SDK 29 the next check forces "default".
        var themeDependsOnManufacturer =
            manufacturer.contains("huawei") && !(Build.MODEL.contains("Nexus") || Build.MODEL.contains(
                "Y"
            )) || DeviceInfo.isRestrictedDevice && Build.VERSION.SDK_INT < Build.VERSION_CODES.P ||
                    manufacturer.contains("letv") ||
                    manufacturer.contains("coolpad") ||
                    manufacturer.contains("asus") ||
                    manufacturer.contains("lemobile") ||
                    manufacturer.contains("nubia")

        if (themeDependsOnManufacturer) {
            if (theme == null) {
                theme = "day"
            }
        }
        // This runs last, so it overrides both a stored theme and the vendor fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            theme = "default"
        }
        // Any other device without a stored theme gets "default".
        return theme ?: "default"
    }
}
