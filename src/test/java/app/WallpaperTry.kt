package app

import android.os.Looper
import app.host.AppHost
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.wallpaper.Wallpaper

/**
 * Starts the live wallpaper (README "Live wallpaper") with the app's files kept in target/app-start
 * (as AppStart keeps them), gives the device a fix (-Dfix=lat,lon) and a surface, and prints the
 * landscape preloaded for the home location. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class WallpaperTry {
    @Test
    fun run() {
        val files = RuntimeEnvironment.getApplication().filesDir
        val kept = File("target/app-start")
        // Copies every kept file, not only the JSON files. When the directory is missing,
        // listFiles gives null and nothing is copied.
        kept.listFiles()?.forEach { it.copyTo(File(files, it.name), true) }
        val looper = shadowOf(Looper.getMainLooper())
        val engine = Robolectric.buildService(Wallpaper::class.java).create().get().onCreateEngine() as Wallpaper.Engine
        // The lifecycle calls are made by hand, in the order the system makes them.
        engine.onCreate(engine.surfaceHolder)
        looper.idle()
        val locations = AppHost.getInstance().model.locationManager
        // The fix comes after the start has run, because giveFix needs the location service it
        // sets up.
        AppStart.giveFix()
        engine.onSurfaceCreated(engine.surfaceHolder)
        // Advances the clock by one second, so delayed tasks due within it run too.
        looper.idleFor(Duration.ofSeconds(1))
        val home = locations.resolveHomeId()
        println("home location: $home (fixed: ${locations.fixedHomeId}, detected: ${locations.geoLocationInfo?.id})")
        println("landscape chosen for it: ${yo.lib.mp.model.location.LocationInfoCollection.get(home).landscapeId}")
        println("wallpaper location: ${engine.landscapeHost.location.getId()}, rendering: ${engine.isRendering}")
        println("landscape preloaded: ${engine.landscape?.id}")
        // Made here because the kept directory may not exist on a first run.
        kept.mkdirs()
        // Only the JSON files are copied back.
        files.listFiles { f -> f.name.endsWith(".json") }?.forEach { it.copyTo(File(kept, it.name), true) }
    }
}
