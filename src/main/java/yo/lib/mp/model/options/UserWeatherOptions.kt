/*
 * Stores the user weather settings under "userWeather": whether the report button is visible, how
 * long weather is kept (15 minutes by default) and a report count. Report button visibility is
 * paired with a flag that records whether a value was ever given. While that flag is false, the
 * value is left out of the JSON and both getters compute their own fallbacks.
 */
package yo.lib.mp.model.options

import kotlin.properties.Delegates
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel

object UserWeatherOptions : OptionsNode("userWeather") {
    const val KEEP_WEATHER_MS = 15 * 60_000L // 15 min
    private var isReportButtonVisibleSet = false

    /**
     * A real change also marks visibility as set, so from then on it is written and used by the
     * getters. Assigning the same value leaves the flag as it was.
     */
    var isReportButtonVisible by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            isReportButtonVisibleSet = true
            invalidate()
        }
    }

    var keepWeatherMs by Delegates.observable(KEEP_WEATHER_MS) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    var reportCount by Delegates.observable(0L) { property, oldValue, newValue ->
        invalidateOnChange(property, oldValue, newValue)
    }

    override fun doReadJson(json: JsonObject?) {
        // the visibility counts as set only when the key is present in the json
        isReportButtonVisible = JsonUtil.getBoolean(json, "showReportButton", false)
        // This line runs after the assignment above. That assignment may have raised the flag, for
        // example when the value goes from true to the default false. Setting the flag here makes
        // it depend only on whether the key is present.
        isReportButtonVisibleSet = json != null && json.containsKey("showReportButton")
        keepWeatherMs = JsonUtil.getLong(json, "keepWeatherMs", KEEP_WEATHER_MS)
        reportCount = JsonUtil.getLong(json, "reportCount", 0L)
    }

    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        if (isReportButtonVisibleSet) JsonUtil.putBoolean(parent, "showReportButton", isReportButtonVisible)
        JsonUtil.putLong(parent, "keepWeatherMs", keepWeatherMs)
        JsonUtil.putLong(parent, "reportCount", reportCount)
    }


    /**
     * While visibility is unset, the UI treats the button as visible.
     */
    val isReportButtonVisibleForUi: Boolean
        get() {
            if (isReportButtonVisibleSet) {
                return isReportButtonVisible
            } else {
                return true
            }
        }


    val isReportButtonVisibleForButton: Boolean
        get() {
            if (isReportButtonVisibleSet) {
                return isReportButtonVisible
            } else {
                val licenseManager: LicenseManager = YoModel.licenseManager
                // While visibility is unset, the button shows only after at least 20 activity
                // sessions on a free license. For example, 19 sessions gives false.
                return GeneralSettings.getActivitySessionCount() >= 20L && licenseManager.isFree
            }
        }
}
