package yo.lib.mp.model.weather

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.task.TaskEvent

/** The weather of the app's locations. */
object WeatherManager {
    /** Whether a first home location takes the default weather provider. */
    @JvmField
    var firstHomeProviderIsDefault = false
    /**
     * One cache for the app's life. Listeners added to its onSaveTaskLaunch stay attached.
     */
    private val cache = WeatherCache()

    @JvmStatic
    fun getCache() = cache
}

/** The weather kept on disk; each save is a task announced on [onSaveTaskLaunch]. */
class WeatherCache {
    @JvmField
    val onSaveTaskLaunch = EventDispatcher<TaskEvent>()
}
