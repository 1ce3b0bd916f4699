package backend

import android.content.Context
import android.location.Location

/** Stand-in for the device's fused location provider (these machines have no location hardware): it has a fix once one is set. */
class DeviceLocationProvider(val context: Context) {
    private val requests = ArrayList<(Location) -> Unit>()

    /** The last known location; null until a fix is set, which also answers the waiting requests. */
    var lastLocation: Location? = null
        set(value) {
            field = value
            if (value != null) requests.toList().also { requests.clear() }.forEach { it(value) }
        }

    /** Asks for the next fix. */
    fun requestLocation(callback: (Location) -> Unit) {
        requests.add(callback)
    }
}
