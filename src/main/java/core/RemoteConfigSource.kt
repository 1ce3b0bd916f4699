package core

/** Where the remote settings come from. */
interface RemoteConfigSource {
    /** The values by key. */
    fun getValues(): Map<String, Any?>
}
