package yo.lib.mp.model.location

/** The selected location as a window sees it. */
class Location(val locationManager: LocationManager) {
    /** The selected location's id ("#home" for the home). */
    val mainId: String?
        get() = locationManager.selectedId

    /** True when the selected location is the geo location (the home while it follows the device). */
    val isMainGeoLocation: Boolean
        get() = locationManager.resolveCityIdOrNull(mainId).let { it != null && it == locationManager.geoLocationInfo?.id }
}
