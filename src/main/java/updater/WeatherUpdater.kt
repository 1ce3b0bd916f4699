package updater

import android.app.AlarmManager
import android.content.Context
import device.DisplayInfo
import work.WorkScheduler

/** Keeps the weather up to date, hourly, and in the display's night mode. */
class WeatherUpdater(private val context: Context) {
    var isNightMode = DisplayInfo.isNightMode(context.resources.configuration)
        private set

    /**
     * Same name and intent, so a second start replaces the alarm instead of adding one.
     */
    fun start() = WorkScheduler.getInstance(context).schedule("weather_update", AlarmManager.INTERVAL_HOUR)

    fun onNightModeChanged() {
        // Night mode is read only here and at construction; call this after a configuration
        // change.
        isNightMode = DisplayInfo.isNightMode(context.resources.configuration)
    }
}
