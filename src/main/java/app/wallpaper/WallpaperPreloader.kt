/*
 * Preloads what a live wallpaper engine needs before it can draw: the host model, a surface, the
 * UI atlas, core textures, a location and its landscape. The outer composite finishes once its
 * host-ready and surface-created manual tasks are done, and a render-thread launch then builds a
 * second composite, mainTasks, for the actual loading. The location comes either from a known home
 * id or from geolocation; both routes lead through resolveLandscape, requestLocation and
 * finishPreload to the landscape load. Manual tasks keep mainTasks open until location selection
 * and landscape loading end, and then finishListener installs the atlas and styles and calls
 * engine.onPreloadComplete.
 */
package app.wallpaper

import app.host.AppHost
import app.settings.AppOptions
import app.settings.WallpaperOptions
import device.DeviceInfo
import core.Logger
import common.Analytics
import core.AppContext
import common.ErrorReporting
import font.AtlasFontManager
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.UiDpi
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadSwitchTask
import rs.lib.mp.thread.ThreadUtil
import style.WallpaperUiStyle
import time.TimeUtil
import helpers.Strings
import yo.lib.mp.gl.core.GlCore
import yo.lib.mp.gl.core.UiAtlasLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.gl.landscape.core.createLandscapeLoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.wallpaper.Wallpaper

/**
 * Its own children are only hostReadyTask and surfaceCreatedTask, so finishing this task means the
 * host model and the surface are ready, not that preloading is complete.
 */
class WallpaperPreloader(val engine: Wallpaper.Engine) : CompositeTask() {
    private lateinit var hostReadyTask: ManualTask
    private var mainTasks: CompositeTask? = null
    private var atlasLoader: UiAtlasLoadTask? = null
    /**
     * Cleared once the first surface callback is handled, which is how onSurfaceCreated detects a
     * repeated call.
     */
    private var surfaceCreatedTask: Task? = null
    private var hostReady = false
    /**
     * Set by launch and read through isLaunched, so the two render-thread launch paths start
     * rendering and preload only once.
     */
    private var started = false
    /**
     * Non-null from preload until cancellation; resolveLandscape treats it as the sign that
     * mainTasks exists, and finishPreload marks it done.
     */
    private var preloadTask: ManualTask? = null
    /**
     * Holds mainTasks open until the landscape load finishes, then is cleared.
     */
    private var locationTask: ManualTask? = null
    /**
     * Set by resolveLandscape; when it is already set as preload runs, preload selects this id and
     * skips geolocation.
     */
    private var requestedLocationId: String? = null
    private var resolvedLandscapeId: String? = null
    private var landscapeTask: LandscapeLoadTask? = null
    var landscape: Landscape? = null

    val isLaunched: Boolean get() = started

    /**
     * Both manual tasks are started and left undone, so this composite keeps running until
     * onHostReady and onSurfaceCreated mark them done; the loadModel callback is ignored after
     * cancellation.
     */
    override fun doInit() {
        hostReadyTask = ManualTask()
        add(hostReadyTask)
        surfaceCreatedTask = ManualTask().apply {
            name = "Surface Created"
            start()
            add(this)
        }
        hostReadyTask.start()
        AppHost.instance.loadModel {
            if (this.isCancelled) return@loadModel
            onHostReady()
        }
    }

    /**
     * On cancellation the landscape load is cancelled through a posted render task; when rendering
     * is disabled nothing is posted and landscapeTask is left as it is.
     */
    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (isCancelled) {
            preloadTask = null
            if (engine.renderContext.config.isRenderingEnabled()) engine.renderThread.postRenderTask {
                landscapeTask?.let {
                    if (it.isRunning) it.cancel()
                    landscapeTask = null
                }
            }
        }
    }

    private fun launch() {
        started = true
        engine.startRendering()
        preload()
    }

    /**
     * The started locationTask is added to mainTasks so mainTasks cannot finish until the
     * landscape load callback marks it done; checkNotNull throws if preload has not built
     * mainTasks yet. The selection runs on the main thread, and its callback calls finishPreload.
     */
    private fun requestLocation(locationId: String) {
        if (engine.isDisposed) return
        val locationTask = ManualTask().apply {
            start()
            checkNotNull(mainTasks).add(this)
        }
        this.locationTask = locationTask
        AppContext.getInstance().getMainThread().post {
            if (engine.isDisposed) return@post
            engine.modelHolder.locationSelector.select(locationId) {
                if (engine.isDisposed) return@select
                finishPreload()
            }
        }
    }

    /**
     * Runs when every task in mainTasks has finished. The callback is detached first so it fires
     * once, and disposal or cancellation then skip all setup.
     */
    private val finishListener = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val mainTasks = checkNotNull(this@WallpaperPreloader.mainTasks)
            mainTasks.onFinishCallback = null
            if (engine.isDisposed) return
            if (event.task.isCancelled) return
            (YoModel.mpOptions as AppOptions).commit()
            val stage = engine.renderContext.stage
            Analytics.logEvent("wallpaper_full_screen", hashMapOf("value" to Strings.fromBoolean(!WallpaperOptions.shift.isEnabled)))
            Analytics.logEvent("wallpaper_dark_glass", hashMapOf("value" to WallpaperOptions.isDarkGlass.toString()))

            val atlasLoader = checkNotNull(atlasLoader)
            val uiAtlas = atlasLoader.atlas
            // A missing atlas means the loader failed: an out-of-memory failure is rethrown as its
            // original OutOfMemoryError after the report is tagged with the current UI dpi id, and
            // any other failure becomes an IllegalStateException.
            if (uiAtlas == null) {
                val error = checkNotNull(atlasLoader.loadTask.error)
                if ("outOfMemory" == error.id) {
                    ErrorReporting.setCustomKey("source", "UiAtlas load error")
                    ErrorReporting.setCustomKey("uiDpiId", UiDpi.ids[DeviceInfo.uiDpiIndex])
                    throw error.cause as OutOfMemoryError
                } else throw IllegalStateException("uiAtlas is null")
            }
            (stage.getFontManager() as AtlasFontManager).setAtlas(uiAtlas)
            GlCore.instance().setUiAtlas(uiAtlas)

            // The atlas now lives in the font manager and GlCore, so the loader is removed from
            // mainTasks and disposed.
            mainTasks.remove(atlasLoader)
            atlasLoader.dispose()

            val uiManager = engine.renderContext.stage.getUiManager()
            val uiStyle = WallpaperUiStyle(uiManager)
            uiManager.setStyle(uiStyle)

            val textStyle = engine.renderContext.sceneHolder.textStyles
            textStyle.setFontStyle(uiStyle.fontStyle)
            textStyle.setSmallFontStyle(uiStyle.smallFontStyle)
            textStyle.setTemperatureFontStyle(uiStyle.temperatureFontStyle)
            // landscapeTask is cleared after its landscape is taken, so a later cancellation in
            // doFinish does not touch it.
            this@WallpaperPreloader.landscape = checkNotNull(landscapeTask).landscape
            this@WallpaperPreloader.landscapeTask = null
            engine.onPreloadComplete()
        }
    }

    /**
     * Builds mainTasks from the atlas loader, preloadTask, a location step and the core textures
     * load. With no known location id, the main thread prepares the location and queues a fast
     * geolocation request wrapped in a ThreadSwitchTask, whose listener later resolves "#home".
     */
    private fun preload() {
        Logger.log("Wallpaper.preload()")
        val config = engine.renderContext.config
        val mainTasks = CompositeTask().also { mainTasks = it }
        val atlasLoader =
            UiAtlasLoadTask(config).also {
                atlasLoader = it
            }
        mainTasks.add(atlasLoader, false, "successive")
        preloadTask = ManualTask().also {
            it.start()
            mainTasks.add(it)
        }
        val requestedLocationId = requestedLocationId
        if (requestedLocationId != null) requestLocation(requestedLocationId) else AppContext.getInstance().getMainThread().post {
            if (engine.isDisposed) return@post
            engine.prepareLocation()
            val modelLocationManager = AppHost.instance.model.locationManager
            val geoLocationTask = GeoLocationRequestTask(modelLocationManager.geoLocationMonitor)
            geoLocationTask.fastDetection = true
            geoLocationTask.onFinishSignal.add(geoLocationListener)
            mainTasks.add(ThreadSwitchTask(geoLocationTask, "Wallpaper.glPreload(), threadSwitch"), true)
        }
        mainTasks.add(GlCore.instance().coreTexturesRepo.createLoadTask())
        mainTasks.onFinishCallback = finishListener
        mainTasks.start()
    }

    /**
     * An unset day date in the moment model is reported but does not stop preload. preloadTask is
     * released here, while locationTask stays open until the landscape load started here finishes.
     */
    private fun finishPreload() {
        ThreadUtil.current().checkThread()
        if (TimeUtil.isUnset(engine.modelHolder.momentModel.day.date)) {
            ErrorReporting.report(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        }

        loadLandscape()
        checkNotNull(preloadTask).done()
    }

    /**
     * The detected location is added as the first auto-detected one and applied before "#home" is
     * resolved.
     */
    private val geoLocationListener = object : EventListener<Event> {
        override fun onEvent(t: Event?) {
            val task = (t as TaskEvent).task as GeoLocationRequestTask
            val model = AppHost.instance.model
            val locationManager = model.locationManager
            locationManager.addFirstAutoDetectedLocation(task.locationInfo)
            locationManager.apply()

            resolveLandscape("#home")
        }
    }

    /**
     * With a fixed home, the landscape is resolved at once, so requestedLocationId is set before
     * preload and geolocation is skipped. The render-thread launch is skipped when already
     * launched or disposed, the same guard onSurfaceCreated uses.
     */
    private fun onHostReady() {
        hostReady = true
        engine.markHostReady()
        val model = AppHost.instance.model
        val fixedHomeId = model.locationManager.fixedHomeId
        if (fixedHomeId != null) {
            resolveLandscape("#home")
        }
        if (engine.renderContext.config.isRenderingEnabled()) {
            engine.renderThread.runOnRenderThread {
                if (engine.isDisposed) return@runOnRenderThread
                if (this.isLaunched) return@runOnRenderThread
                launch()
            }
        }
        AppContext.getInstance().getMainThread().post {
            engine.glView.redraw()
        }
        hostReadyTask.done()
    }

    /**
     * Resolves the landscape id for the given location id and remembers both.
     * When preloading is under way, the location is requested on the render thread.
     */
    private fun resolveLandscape(locationId: String) {
        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (landscapeId == "#random") landscapeManager.randomController.seeCurrent()
        // This may be null when resolution fails, and loadLandscape then throws from its
        // checkNotNull.
        resolvedLandscapeId = landscapeManager.resolveLandscapeIdOrNull(landscapeId)
        requestedLocationId = locationId
        if (engine.renderContext.config.isRenderingEnabled()) engine.renderThread.runOnRenderThread {
            if (engine.isDisposed) return@runOnRenderThread
            // Only requests the location once preload has created mainTasks; if preload has not
            // started yet or has requested a location already, preload itself picks up requestedLocationId.
            if (preloadTask != null && locationTask == null) requestLocation(locationId)
        }
    }

    /**
     * Its finish callback marks locationTask done, which releases the last manual gate in
     * mainTasks and lets finishListener run.
     */
    private fun loadLandscape() {
        val host = engine.landscapeHost
        val landscapeId = checkNotNull(resolvedLandscapeId) { "preloadLandscapeId is null" }
        val task = createLandscapeLoadTask(host, landscapeId)
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val locationTask = checkNotNull(locationTask)
                if (!locationTask.isFinished) {
                    locationTask.done()
                    this@WallpaperPreloader.locationTask = null
                }
            }
        }
        val styles = engine.renderContext.sceneHolder.textStyles
        // The id is read from the host location now, and only the label update is posted to the
        // main thread, where it is skipped after disposal.
        styles.locationLabel?.let {
            val locationId = checkNotNull(host.location.getId())
            AppContext.getInstance().getMainThread().post {
                if (engine.isDisposed) return@post
                it.setLocationId(locationId)
            }
        }
        // Kept so finishListener can take the loaded landscape and doFinish can cancel a running
        // load.
        landscapeTask = task
        task.start()
    }

    /**
     * The first call marks surfaceCreatedTask done and clears it, and later calls only log a
     * warning. Launch is deferred to the render thread and runs there only if the host model is
     * ready.
     */
    fun onSurfaceCreated() {
        surfaceCreatedTask ?: run {
            // received callback for the 2nd time?
            Logger.warning("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null

        engine.renderThread.postRenderTask {
            if (this.isCancelled) return@postRenderTask
            // Launch needs both the host model and a surface; onHostReady runs launch on the
            // render thread too, so whichever of the two arrives last starts it, once.
            if (hostReady && !isLaunched) launch()
        }
    }
}
