package yo.lib.mp.model.location

import org.json.JSONObject

/** What the app knows of each location, by id; kept by the location repository. */
object LocationInfoCollection {
    private val infos = HashMap<String, LocationInfo>()
    private var repository: LocationRepository? = null

    /** Reads the stored infos; [LocationInfo.apply] writes them back. */
    @JvmStatic
    fun load(repository: LocationRepository) {
        this.repository = repository
        infos.clear()
        val stored = repository.infos()
        for (id in stored.keys()) {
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
        val repository = repository ?: return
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
}
