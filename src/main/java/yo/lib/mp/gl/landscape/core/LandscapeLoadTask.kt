// Stands in for the GL renderer's landscape loading: a loaded landscape is its id.
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadUtil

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

/** Finishes on the main Looper's next turn, so it can be cancelled while loading. */
class LandscapeLoadTask(val host: LandscapeHost, val landscapeId: String) : Task() {
    var landscape: Landscape? = null
        private set

    override fun doStart() = ThreadUtil.current().post {
        if (isFinished) return@post
        landscape = Landscape(landscapeId)
        finish()
    }
}

fun createLandscapeLoadTask(host: LandscapeHost, landscapeId: String) = LandscapeLoadTask(host, landscapeId)
