package yo.lib.mp.model.location

import android.location.Location
import java.util.Locale
import rs.lib.mp.task.Task

/** Asks the monitor's location service where the device is; [locationInfo] is the location found. */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task() {
    /** Takes the device's last known fix, when it has one, instead of waiting for a new fix. */
    var fastDetection = false

    var locationInfo: LocationInfo? = null
        private set

    override fun doStart() {
        // Throws IllegalStateException when the monitor has no location service.
        val provider = checkNotNull(monitor.locationService).provider
        val last = provider.lastLocation
        // Without fastDetection a cached fix is ignored and a new one awaited.
        if (fastDetection && last != null) onFix(last) else provider.requestLocation(::onFix)
    }

    private fun onFix(location: Location) {
        // A fix that arrives after the task finished is dropped.
        if (isFinished) return
        // Rounds to two decimals; Locale.US keeps the dot. For example, 52.5201, 13.4049 gives
        // "geo:52.52,13.40".
        locationInfo = LocationInfoCollection.get(String.format(Locale.US, "geo:%.2f,%.2f", location.latitude, location.longitude))
        finish()
    }
}
