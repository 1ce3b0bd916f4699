package yo.lib.mp.model.landscape

/** The landscapes the model knows, by id. */
object LandscapeInfoCollection {
    /**
     * A linked map, so getIds keeps insertion order and the first landscape put is the default.
     */
    private val infos = LinkedHashMap<String, LandscapeInfo>()

    @JvmStatic
    fun get(id: String): LandscapeInfo? = infos[id]

    @JvmStatic
    fun put(info: LandscapeInfo) {
        // Putting an existing id replaces its info but keeps its place in the order.
        infos[info.id] = info
    }

    @JvmStatic
    fun getIds(): List<String> = infos.keys.toList()
}

/** A landscape: its id and what its manifest says of it. */
class LandscapeInfo(val id: String, val manifest: LandscapeManifest) {
    // A landscape modified in the organizer is loaded anew at its next load.
    var isReloadPending = false
        private set

    fun setReloadPending(value: Boolean) {
        isReloadPending = value
    }
}

class LandscapeManifest(val name: String?)
