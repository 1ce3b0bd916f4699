package yo.wallpaper

import app.host.AppHost
import rs.lib.mp.gl.RenderThread
import time.TimeUtil
import yo.lib.mp.gl.landscape.core.HostLocation
import yo.lib.mp.model.location.moment.MomentModel

/** The wallpaper's model: the location it shows and that location's moment. */
class ModelHolder(location: HostLocation, renderThread: RenderThread) {
    val momentModel = MomentModel()
    /**
     * Shares momentModel with the holder, so the day the selector sets is the holder's day.
     */
    val locationSelector = LocationSelector(location, momentModel, renderThread)
}

/** Selects the location the wallpaper shows ("#home" resolved to the home's id) and its day. */
class LocationSelector(private val location: HostLocation, private val momentModel: MomentModel, private val renderThread: RenderThread) {
    /** [onDone] runs on the render thread once the location is selected. */
    fun select(locationId: String, onDone: () -> Unit) {
        val locations = AppHost.getInstance().model.locationManager
        // When "#home" resolves to null because no home is known, "#home" itself is set as the id.
        location.setId(locations.resolveCityIdOrNull(locationId) ?: locationId)
        // The day is reset to now on every selection.
        momentModel.day.date = TimeUtil.now()
        // Posted, not called, so onDone runs later on the render thread, after select returns.
        renderThread.postRenderTask(onDone)
    }
}
