package yo.alarm.lib

import app.power.ModelRequester

/** The alarm clock's service; its alarms need the loaded model. */
object AlarmService {
    @JvmField
    var debug = false

    /**
     * Null until the app sets it.
     */
    @JvmField
    var modelRequester: ModelRequester? = null
}
