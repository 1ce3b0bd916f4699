package temperature

import android.app.AlarmManager
import android.content.Context
import work.WorkScheduler

/** Schedules the hourly check that notifies of temperature changes. */
class TemperatureNotifier(private val context: Context) {
    /**
     * Uses the interval AlarmManager.INTERVAL_HOUR, which is 3,600,000 ms, under the work name
     * "temperature_change_check".
     */
    fun schedule() = WorkScheduler.getInstance(context).schedule("temperature_change_check", AlarmManager.INTERVAL_HOUR)
}
