package yo.lib.mp.model.landscape

import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/** Which landscape each location shows: "#global" follows the geo location's choice, "#random" the random pick. */
class LandscapeManager {
    /** The location manager of the loaded model. */
    var locationManager: LocationManager? = null

    val randomController = RandomLandscapeController()

    /** The landscape id chosen for a location ("#home" resolved); null when none was chosen. */
    fun findLandscapeIdForLocationId(locationId: String): String? {
        val manager = locationManager
        // With no manager the id is used unresolved.
        val id = manager?.resolveCityIdOrNull(locationId) ?: locationId
        val landscapeId = LocationInfoCollection.get(id).landscapeId
        // "#global" takes the geo location's choice. That is null when there is no manager or no
        // choice.
        return if (landscapeId == GLOBAL) manager?.geoLocationInfo?.landscapeId else landscapeId
    }

    /** A concrete landscape id: the random pick for "#random", the default for none, null for an unknown id. */
    fun resolveLandscapeIdOrNull(id: String?): String? = when (id) {
        // No choice and "#global" both give the first known landscape. Any other id not in the
        // collection gives null.
        null, GLOBAL -> LandscapeInfoCollection.getIds().firstOrNull()
        RANDOM -> randomController.seeCurrent()
        else -> id.takeIf { LandscapeInfoCollection.get(it) != null }
    }

    companion object {
        const val GLOBAL = "#global"
        const val RANDOM = "#random"
    }
}

/** The landscape that "#random" shows until a new pick is made. */
class RandomLandscapeController {
    var currentId: String? = null
        private set

    /** The current pick, made now when there is none. */
    fun seeCurrent(): String? {
        // Picked once and then reused. While no landscapes are known it stays null, so a later
        // call picks again.
        if (currentId == null) currentId = LandscapeInfoCollection.getIds().randomOrNull()
        return currentId
    }
}
