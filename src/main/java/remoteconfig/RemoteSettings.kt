package remoteconfig

import core.RemoteConfigSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** The app's remote settings, as the remote-config source gives them; [onChange] fires when they are read again. */
class RemoteSettings(private val source: RemoteConfigSource) {
    @JvmField
    val onChange = EventDispatcher<Event>()
    /**
     * The values are read once here, so they exist before start is called.
     */
    private var values = source.getValues()

    /**
     * Reads the values again and fires onChange even when nothing changed.
     */
    fun start() {
        values = source.getValues()
        onChange.dispatch(Event("change"))
    }

    fun getValues(): Map<String, Any?> = values

    /** NaN when the key has no number. */
    fun getNumber(key: String): Float = (values[key] as? Number)?.toFloat() ?: Float.NaN

    /**
     * A value that is present but not a Boolean, such as the text "true", also gives false.
     */
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    companion object {
        /** Whether values fetched before are kept between runs. */
        @JvmField
        var cacheEnabled = true

        /** True once this run found the app updated since the last one. */
        @JvmStatic
        var isAppUpdated = false
            private set

        @JvmStatic
        fun onAppUpdated() {
            isAppUpdated = true
        }
    }
}
