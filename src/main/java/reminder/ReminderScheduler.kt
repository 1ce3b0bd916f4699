/*
 * Registers work named "reminder" with the shared WorkScheduler, at AlarmManager's one-day
 * interval.
 */
package reminder

import android.app.AlarmManager
import android.content.Context
import work.WorkScheduler

/** Schedules the daily reminder. */
class ReminderScheduler(private val context: Context) {
    fun schedule() = WorkScheduler.getInstance(context).schedule("reminder", AlarmManager.INTERVAL_DAY)
}
