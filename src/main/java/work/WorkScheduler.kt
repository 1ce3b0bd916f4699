/*
 * Each job name maps to one broadcast PendingIntent, built the same way by schedule and cancel, so
 * AlarmManager matches the two and cancel stops what schedule set.
 */
package work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Runs the app's named periodic jobs as inexact alarms that broadcast "yo.app.work.<name>" to the app. */
class WorkScheduler private constructor(private val context: Context) {
    fun schedule(name: String, intervalMs: Long) {
        // ELAPSED_REALTIME does not wake the device; with intervalMs 60000 the first broadcast
        // comes about a minute later, then roughly each minute.
        alarms().setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMs, intervalMs, intent(name))
    }

    fun cancel(name: String) = alarms().cancel(intent(name))

    private fun alarms() = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun intent(name: String) = PendingIntent.getBroadcast(
        context, 0, Intent("yo.app.work.$name").setPackage(context.packageName), PendingIntent.FLAG_IMMUTABLE)

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = WorkScheduler(context.applicationContext)
    }
}
