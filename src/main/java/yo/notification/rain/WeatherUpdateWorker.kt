package yo.notification.rain

import android.content.Context
import weathercheck.WeatherChecker

/** The weather check as work; it runs on the same schedule as [WeatherChecker]. */
object WeatherUpdateWorker {
    @JvmStatic
    fun enqueue(context: Context) = WeatherChecker(context).schedule()
}
