/*
 * Launches the main activity under Robolectric and prints its view tree and the loaded model's
 * state. The run copies the kept files in, optionally rewrites the sound volume, builds the
 * activity and drains the main looper. It then prints and copies the app's files back out, so each
 * run continues from the last. The companion's giveFix and copyKept are shared with the other
 * launch classes.
 */
package app

import android.location.Location
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.host.AppHost
import common.AppFlags
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.SoundOptions

/**
 * Starts the app (README "Start"): options.json and locations.json are kept in target/app-start
 * between runs, and -Dvolume=x writes the sound volume into options.json first. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "options.json")
        // The kept files are copied first, so a given volume overrides the kept one rather than
        // being overwritten by it.
        copyKept(true)
        System.getProperty("volume")?.let { volume ->
            val json = if (file.exists()) JSONObject(file.readText()) else JSONObject()
            // The whole sound object is replaced, which drops any other sound keys; -Dvolume=0.5
            // gives {"sound":{"volume":0.5}}, and a value that is not a number throws.
            file.writeText(json.put("sound", JSONObject().put("volume", volume.toDouble())).toString())
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted main-looper work, so the model's load has had its turn before anything
        // is printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("Main screen:")
        show(activity.window.decorView, "  ")
        val host = AppHost.getInstance()
        println("model loaded: ${host.isLoadFinished}, ready: ${host.isReady}, first launch: ${AppFlags.isFirstLaunch}")
        val locations = host.model.locationManager
        println("home location: ${locations.selectedId} (location service: ${locations.geoLocationMonitor.locationService?.id})")
        println("sound volume: ${SoundOptions.volume}, activity sessions: ${GeneralSettings.getActivitySessionCount()}")
        // The options file must exist by now, either kept from an earlier run or written by the
        // app, or readText throws.
        println("options file: ${file.path}\n${JSONObject(file.readText()).toString(2)}")
        copyKept(false)
    }

    private fun show(view: View, indent: String) {
        // NO_ID is -1, so views without an id print no resource name.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = (view as? TextView)?.let { " \"" + it.text.toString().replace("\n", " | ") + "\"" } ?: ""
        println(indent + view.javaClass.simpleName + id + text)
        // Each level down is indented by two more spaces.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }

    companion object {
        /** Gives the device stand-in its fix from -Dfix=lat,lon (default 48.85,2.35), as a device has one. */
        fun giveFix() {
            // -Dfix=40.7,-74.0 gives lat 40.7 and lon -74.0; a value with fewer than two parts
            // fails the destructuring.
            val (lat, lon) = System.getProperty("fix", "48.85,2.35").split(",").map { it.toDouble() }
            // Needs the location service that the app start creates; the !! throws if it does not
            // exist yet.
            AppHost.getInstance().model.locationManager.geoLocationMonitor.locationService!!.provider.lastLocation = Location("fused").apply {
                latitude = lat
                longitude = lon
            }
        }

        /** Copies the files kept in target/app-start into the app's files directory ([toApp]) or back. */
        fun copyKept(toApp: Boolean) {
            for (name in listOf("options.json", "locations.json")) {
                val app = File(RuntimeEnvironment.getApplication().filesDir, name)
                val kept = File("target/app-start", name)
                val (from, to) = if (toApp) kept to app else app to kept
                // A missing source is skipped, and an existing target is overwritten.
                if (from.exists()) from.copyTo(to, true)
            }
        }
    }
}
