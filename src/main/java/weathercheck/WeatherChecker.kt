package weathercheck

import android.app.AlarmManager
import android.content.Context
import work.WorkScheduler

/** Schedules the hourly weather check that notifies of coming weather. */
class WeatherChecker(private val context: Context) {
    /**
     * Its own name gives it its own alarm, apart from "weather_update".
     */
    fun schedule() = WorkScheduler.getInstance(context).schedule("weather_check", AlarmManager.INTERVAL_HOUR)
}
