package yo.lib.mp.model.location

import geo.LocationService

/** Follows the device's location through the location service it is given. */
class GeoLocationMonitor {
    /**
     * Null until set; a GeoLocationRequestTask started while it is null throws.
     */
    var locationService: LocationService? = null
}
