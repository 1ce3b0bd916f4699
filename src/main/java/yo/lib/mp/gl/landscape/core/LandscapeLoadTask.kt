// Stands in for the GL renderer's landscape loading: a loaded landscape is its id.
package yo.lib.mp.gl.landscape.core

import android.os.Handler
import android.os.Looper
import rs.lib.mp.task.Task

class Landscape(val id: String)

/** Where landscapes load, at the engine's current location. */
class LandscapeHost {
    val location = HostLocation()
}

class HostLocation {
    private var locationId: String? = null

    fun getId(): String? = locationId

    fun setId(id: String?) {
        locationId = id
    }
}

/** Loading takes [LOAD_MS] of the main Looper's time, so it can be cancelled while loading. */
class LandscapeLoadTask(val host: LandscapeHost, val landscapeId: String) : Task() {
    /**
     * Null until the delay has passed.
     */
    var landscape: Landscape? = null
        private set

    override fun doStart() {
        // Runs on the main thread after LOAD_MS, whatever thread started the task.
        Handler(Looper.getMainLooper()).postDelayed({
            // A task that finished meanwhile, such as a cancelled one, keeps landscape null and
            // does not finish twice.
            if (isFinished) return@postDelayed
            landscape = Landscape(landscapeId)
            finish()
        }, LOAD_MS)
    }

    companion object {
        const val LOAD_MS = 300L
    }
}

fun createLandscapeLoadTask(host: LandscapeHost, landscapeId: String) = LandscapeLoadTask(host, landscapeId)
