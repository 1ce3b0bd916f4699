package backend

import android.content.Context
import android.location.Location

/** Stand-in for the device's fused location provider (these machines have no location hardware): it never has a fix. */
class DeviceLocationProvider(val context: Context) {
    /** The last known location; null, as there is no fix. */
    val lastLocation: Location?
        get() = null
}
