package yo.alarm.lib

import app.power.ModelRequester

/** Keeps the alarms' states; reports their changes through [eventLogger]. */
object AlarmStateManager {
    @JvmField
    var debug = false

    @JvmField
    var modelRequester: ModelRequester? = null

    /**
     * Null until the app sets one.
     */
    @JvmField
    var eventLogger: EventLogger? = null

    /** Takes an analytics event of the alarm clock. */
    fun interface EventLogger {
        fun logEvent(category: String, action: String, label: String)
    }
}
