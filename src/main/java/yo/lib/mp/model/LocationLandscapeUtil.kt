package yo.lib.mp.model

import rs.lib.json.JsonUtil
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.Options

/**
 * New landscapes per location: those the model has that the location was not yet notified of.
 * A location's first check notifies it of all present ones, so only later arrivals count as new.
 */
object LocationLandscapeUtil {
    private fun key(locationId: String) = "notifiedLandscapes_$locationId"

    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String): List<String> {
        val notified = JsonUtil.getString(Options.read.getJson(), key(locationId))
        if (notified == null) {
            // A location's first check records every present id and reports none.
            markAllLandscapesNotified(locationId)
            return emptyList()
        }
        // For example, stored "a,b" with ids a, b, c gives [c]. The result keeps the collection's
        // order.
        return LandscapeInfoCollection.getIds() - notified.split(',').toSet()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String) {
        // Overwrites the record, so ids no longer present drop out of it.
        JsonUtil.setString(Options.write.getJson(), key(locationId), LandscapeInfoCollection.getIds().joinToString(","))
        Options.write.invalidate()
    }
}
