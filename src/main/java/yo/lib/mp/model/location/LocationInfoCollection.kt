package yo.lib.mp.model.location

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

/** What the app knows of each location, by id; kept by the location repository. */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()
    /**
     * Null until load runs; save then does nothing.
     */
    private var repository: LocationRepository? = null

    /** Reads the stored infos; [LocationInfo.apply] writes them back. */
    @JvmStatic
    fun load(repository: LocationRepository) {
        this.repository = repository
        // Infos made by get before load are dropped. Anyone holding one no longer shares it with
        // the collection.
        infos.clear()
        val stored = repository.infos()
        for (id in stored.keys()) {
            // A missing key reads as "", so it becomes null. Saving a null id removes the key.
            infos[id] = LocationInfo(id).also { it.setLandscapeId(stored.getJSONObject(id).optString("landscapeId").ifEmpty { null }) }
        }
    }

    /** The info of a location, made on first use. */
    @JvmStatic
    fun get(id: String): LocationInfo = infos.getOrPut(id) { LocationInfo(id) }

    @JvmStatic
    fun put(info: LocationInfo) {
        infos[info.id] = info
    }

    internal fun save(info: LocationInfo) {
        // With no repository loaded, the change stays in memory only.
        val repository = repository ?: return
        // Replaces the whole stored entry for this id. A null landscapeId removes the key.
        repository.infos().put(info.id, JSONObject().put("landscapeId", info.landscapeId))
        repository.write()
    }
}

/** One location's info: the landscape chosen for it. */
class LocationInfo(val id: String) {
    var landscapeId: String? = null
        private set

    fun setLandscapeId(id: String?) {
        landscapeId = id
    }

    /** Stores the info. */
    fun apply() {
        LocationInfoCollection.save(this)
    }

    // The location's time zone, notable dates and daylight, which the startup guides read.
    /** The location's time zone: infos keep no zone of their own, so the device's. */
    fun getTimeZone(): TimeZone = TimeZone.getDefault()

    /** Whether [localTime] (local ms) falls on a notable date of [kind]; [EASTER] is Easter Sunday. */
    fun isNotableDate(localTime: Long, kind: Int = EASTER): Boolean {
        // A UTC calendar, so the local milliseconds read back as local date fields.
        val date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = localTime }
        val y = date.get(Calendar.YEAR)
        // Easter Sunday (Gregorian, the anonymous computus)
        val a = y % 19; val b = y / 100; val c = y % 100
        val h = (19 * a + b - b / 4 - (b - (b + 8) / 25 + 1) / 3 + 15) % 30
        val l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7
        // For 2024: a=10, b=20, c=24, h=4, l=5, m=0. Then 123 gives month 3, day 31.
        val m = (a + 11 * h + 22 * l) / 451
        val month = (h + l - 7 * m + 114) / 31
        val day = (h + l - 7 * m + 114) % 31 + 1
        // Any kind other than EASTER gives false. MONTH counts from 0, hence the +1.
        return kind == EASTER && date.get(Calendar.MONTH) + 1 == month && date.get(Calendar.DAY_OF_MONTH) == day
    }

    /** Whether it is day at the location at [time] (GMT ms): from 6:00 to 18:00 local time. */
    fun isDaylight(time: Long): Boolean {
        // The offset includes daylight saving. For example, 05:30 GMT at +2 h gives hour 7.
        val hour = (time + getTimeZone().getOffset(time)) / 3_600_000 % 24
        // 17:59 counts as day and 18:00 as night.
        return hour in 6..17
    }

    companion object {
        const val EASTER = 4
    }
}
