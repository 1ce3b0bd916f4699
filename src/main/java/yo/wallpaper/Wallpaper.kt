/*
 * Serves the live wallpaper through an Engine that owns a render context, a render thread, a GL
 * view, a landscape host and a model holder, and passes itself to a WallpaperPreloader. The
 * engine's lifecycle drives the preloader: onCreate starts it, onSurfaceCreated passes on the
 * surface and onDestroy cancels it. The other public methods set the engine's ready and rendering
 * flags or take in the preloaded landscape and ask for a redraw.
 */
package yo.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.wallpaper.WallpaperPreloader
import core.Logger
import rs.lib.mp.gl.GlView
import rs.lib.mp.gl.RenderConfig
import rs.lib.mp.gl.RenderContext
import rs.lib.mp.gl.RenderThread
import yo.lib.mp.gl.core.LocationLabel
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost

/** The live wallpaper: its engine preloads the model, the home location and its landscape, then shows them. */
class Wallpaper : WallpaperService() {
    override fun onCreateEngine(): WallpaperService.Engine = Engine()

    /** The render host the preloader drives; its GL parts are stand-ins and its render thread is the main Looper. */
    inner class Engine : WallpaperService.Engine() {
        val renderContext = RenderContext(RenderConfig())
        val renderThread = RenderThread()
        val glView = GlView()
        val landscapeHost = LandscapeHost()
        // Shares landscapeHost's location, so the id that LocationSelector sets is the one the
        // host shows; this initializer must therefore run after landscapeHost's.
        val modelHolder = ModelHolder(landscapeHost.location, renderThread)
        // Declared after the fields above, so they already exist when the preloader receives the
        // engine.
        private val preloader = WallpaperPreloader(this)

        var isDisposed = false
            private set
        var isHostReady = false
            private set
        var isRendering = false
            private set

        /** The landscape shown; null until the preload completes. */
        var landscape: Landscape? = null
            private set

        init {
            renderContext.sceneHolder.textStyles.locationLabel = LocationLabel()
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            // Preloading starts before any surface exists; the surface reaches the preloader later
            // through onSurfaceCreated.
            preloader.start()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // Set before the preloader hears of the surface, so the render thread already reports
            // it as present.
            renderThread.hasSurface = true
            preloader.onSurfaceCreated()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            renderThread.hasSurface = false
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            // Marked before cancelling, so anything that runs during the cancel already sees the
            // engine as disposed.
            isDisposed = true
            preloader.cancel()
            super.onDestroy()
        }

        fun markHostReady() {
            isHostReady = true
        }

        fun startRendering() {
            isRendering = true
        }

        fun prepareLocation() {
            Logger.log(TAG, "no known home location, detecting it")
        }

        fun onPreloadComplete() {
            landscape = preloader.landscape
            Logger.log(TAG, "showing landscape ${landscape?.id} at ${landscapeHost.location.getId()}")
            glView.redraw()
        }
    }

    private companion object {
        const val TAG = "Wallpaper"
    }
}
