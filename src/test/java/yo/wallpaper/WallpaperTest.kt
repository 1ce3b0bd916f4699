/*
 * Robolectric tests of the wallpaper engine, created through its service the way the system
 * creates it, with an optional locations.json written to the app's files dir before the service
 * starts. Each test drives the main Looper by hand to choose whether the model or the surface
 * callback comes first, or to destroy the engine midway. Tests check the landscape and location
 * the engine ends up with, and count "Wallpaper.preload()" lines under the "app" log tag to prove
 * the preload ran once.
 */
package yo.wallpaper

import android.location.Location
import android.os.Looper
import android.util.Log
import app.host.AppHost
import app.settings.WallpaperOptions
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The live wallpaper as the manifest declares it: its engine preloads the home location's landscape. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    /**
     * Posted work runs only when a test idles this Looper, so the order of the model load and the
     * surface callbacks is set by the test.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** The service's engine, created as the system creates it. */
    private fun engine(locations: String? = null): Wallpaper.Engine {
        // Written before the service is built, so the stored home is on disk when the model loads.
        locations?.let { File(RuntimeEnvironment.getApplication().filesDir, "locations.json").writeText(it) }
        val engine = Robolectric.buildService(Wallpaper::class.java).create().get().onCreateEngine() as Wallpaper.Engine
        return engine.also { it.onCreate(it.surfaceHolder) }
    }

    private fun Wallpaper.Engine.surface() = onSurfaceCreated(surfaceHolder)

    /** Runs the main Looper until the landscape load is over. */
    private fun load() = looper.idleFor(Duration.ofSeconds(1))

    private fun logs() = ShadowLog.getLogsForTag("app")

    /**
     * Every test that checks this expects 1, so a second launch from the model path or the surface
     * path would show here as 2.
     */
    private fun preloads() = logs().count { it.msg == "Wallpaper.preload()" }

    @Test
    fun modelFirstThenSurfaceDetectsTheHome() {
        val engine = engine()
        // Idling before any surface lets the model finish first: the host is ready, but nothing
        // renders without a surface.
        looper.idle()
        assertTrue(engine.isHostReady)
        assertFalse(engine.isRendering)
        val locations = AppHost.getInstance().model.locationManager
        // The provider's setter also answers any waiting location requests, so the fix is in place
        // before the surface starts home detection.
        locations.geoLocationMonitor.locationService!!.provider.lastLocation = Location("fused").apply {
            latitude = 52.52
            longitude = 13.4
        }
        engine.surface()
        load()
        // The id keeps two decimals, so a longitude of 13.4 shows as "13.40".
        assertEquals("geo:52.52,13.40", locations.geoLocationInfo.id)
        assertEquals("geo:52.52,13.40", engine.landscapeHost.location.getId())
        // No landscape is stored for a detected home, so the engine takes the first id in the
        // collection.
        assertEquals(LandscapeInfoCollection.getIds().first(), engine.landscape!!.id)
        assertEquals(1, preloads())
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "locations.json").readText().contains("geo:52.52,13.40"))
        val events = ShadowLog.getLogsForTag("analytics").map { it.msg }
        // The full-screen event carries the negation of the shift option.
        val fullScreen = "wallpaper_full_screen {value=${!WallpaperOptions.shift.isEnabled}}"
        assertTrue(events.containsAll(listOf(fullScreen, "wallpaper_dark_glass {value=${WallpaperOptions.isDarkGlass}}")))
    }

    @Test
    fun surfaceFirstThenModelShowsTheLandscapeChosenForTheKnownHome() {
        val engine = engine(KNOWN_HOME)
        engine.surface()
        load()
        assertEquals("native.valley", engine.landscape!!.id)
        assertEquals("c1", engine.landscapeHost.location.getId())
        val styles = engine.renderContext.sceneHolder.textStyles
        assertEquals("c1", styles.locationLabel!!.shownLocationId)
        assertTrue(styles.font != null && engine.modelHolder.momentModel.day.date != 0L)
        assertEquals(1, preloads())
    }

    @Test
    fun launchedOnTheModelBeforeTheSurfaceCallbackIsNotLaunchedAgainByIt() {
        val engine = engine(KNOWN_HOME)
        // This stands in for the render thread reporting a surface before onSurfaceCreated, so the
        // model path starts the launch.
        engine.renderThread.hasSurface = true // the render thread runs before the surface callback
        looper.idle()
        assertTrue(engine.isRendering)
        engine.surface()
        load()
        assertEquals("native.valley", engine.landscape!!.id)
        assertEquals(1, preloads())
    }

    @Test
    fun secondSurfaceCallbackIsLoggedAndIgnored() {
        val engine = engine(KNOWN_HOME)
        looper.idle()
        engine.surface()
        load()
        // Destroying and recreating the surface makes a second onSurfaceCreated on the same
        // engine.
        engine.onSurfaceDestroyed(engine.surfaceHolder)
        engine.surface()
        load()
        assertTrue(logs().any { it.type == Log.WARN && it.msg.contains("called for the second time") })
        assertEquals(1, preloads())
    }

    @Test
    fun destroyedEngineStartsNothingOnALaterModelAndShowsNoLandscapeLoadedAfter() {
        val first = engine(KNOWN_HOME)
        first.onDestroy()
        looper.idle() // the model loads after the cancel
        assertFalse(first.isHostReady)
        // No frame requests shows that the destroyed engine never drew.
        assertEquals(0, first.glView.frameRequests)
        val second = engine()
        second.surface()
        looper.idle() // the landscape is loading
        assertTrue(second.isRendering)
        // The engine is destroyed mid-load, so the load that finishes in load() must not set a
        // landscape.
        second.onDestroy()
        load()
        assertNull(second.landscape)
    }

    private companion object {
        const val KNOWN_HOME = """{"fixedHomeId":"c1","infos":{"c1":{"landscapeId":"native.valley"}}}"""
    }
}
