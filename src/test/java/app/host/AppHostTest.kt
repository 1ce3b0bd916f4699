/*
 * Checks the app's start under Robolectric: what the Application sets up, what the main activity's
 * launch loads and saves in options.json, and how AppHost counts activity starts. It also covers
 * how the host hears configuration and screen changes, waits for pending writes and swaps the
 * location service. Each test either writes options.json or sets Options.loading's JSON before
 * start(), which builds the activity through resume and drains the main looper. saved() then reads
 * back what the options save wrote.
 */
package app.host

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.widget.TextView
import app.settings.NotificationOptions
import app.settings.OptionsFileLoader
import app.settings.PromoState
import app.settings.WallpaperOptions
import com.squareup.picasso.Picasso
import common.AppFlags
import core.AppContext
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.PlatformConfig
import remoteconfig.RemoteSettings
import rs.lib.mp.task.BaseTask
import units.UnitManager
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.Options
import yo.lib.mp.model.options.SoundOptions

/** The app's start through the Application of the manifest and the main activity, and what AppHost does then. */
@RunWith(RobolectricTestRunner::class)
class AppHostTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = AppHost.getInstance()
    private val file = File(app.filesDir, "options.json")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs create, start and resume, and idle() then lets the posted load and saves run.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    /**
     * Read fresh on each call, so it shows the file as last saved.
     */
    private fun saved() = JSONObject(file.readText())

    @Test
    fun applicationStartsTheHost() {
        assertSame(app, host.context)
        assertNull("the shipped resources pass the check", AppContext.failedResource)
        assertEquals(file.path, Options.loading.path)
        assertTrue(YoModel.mpOptions.loadTask is OptionsFileLoader)
        assertNotNull(Picasso.get())
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) })
    }

    @Test
    fun mainActivityLoadsTheModelOnFirstLaunch() {
        // As in a new process: the shift option holds its bare value and no one listens to the unit systems.
        Options.loading.setJson(JSONObject().put("wallpaper", JSONObject().put("shift", JSONObject().put("enabled", false))))
        UnitManager.onChange.removeAll()
        val activity = start().get()
        assertTrue(host.isLoadFinished && host.isReady && host.homeController.isStarted)
        assertEquals("#home", host.model.locationManager.selectedId)
        val view = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.requireView().findViewById<TextView>(R.id.state_text)
        assertTrue(view.text.startsWith("Model loaded"))
        assertTrue(AppFlags.isFirstLaunch)
        // A first launch writes the install code into general and seeds lastVersionCode at the top
        // level; both are expected to read 1100 here.
        assertEquals(1100, saved().getJSONObject("general").getInt("installVersionCode"))
        assertEquals("the last version code is seeded", 1100, saved().getInt("lastVersionCode"))
        val shift = WallpaperOptions.shift.isEnabled
        // Choosing the system that is not selected makes the select a real change, so a save
        // follows.
        val other = if (UnitManager.selected.id == "us") "metric" else "us"
        UnitManager.select(other)
        idle()
        assertEquals(other, saved().getJSONObject("unitSystem").getString("selected"))
        Options.loading.setJson(JSONObject().put("general", JSONObject())) // a file without a wallpaper section
        // The shift value must survive a reload of JSON that lacks the wallpaper section.
        assertEquals(WallpaperOptions.shift.isEnabled, shift)
    }

    @Test
    fun laterLaunchKeepsTheInstallCodeAndSeesTheUpdate() {
        // A lastVersionCode of 1000, below the 1100 expected now, reads as an update, and the
        // session count of 4 becomes 5 after one start.
        file.writeText("""{"general":{"installVersionCode":900},"lastVersionCode":1000,"activitySessionCount":4}""")
        start()
        assertFalse(AppFlags.isFirstLaunch)
        assertTrue(RemoteSettings.isAppUpdated)
        with(saved()) {
            assertEquals(900, getJSONObject("general").getInt("installVersionCode"))
            assertEquals(1100, getInt("lastVersionCode"))
            assertEquals(5, getInt("activitySessionCount"))
        }
    }

    @Test
    fun appNodesAndPreferencesAreReadAndSaved() {
        // Mixes app nodes (notification, wallpaper, widgets), a general flag, a flat featureSeen_
        // key and the preferences map, so reading and writing are checked for each kind.
        file.writeText("""{"notification":{"enable":false},"wallpaper":{"lock":true},"widgets":{"7":{"size":2}},
            "general":{"tutorialComplete":true,"installVersionCode":1100},"featureSeen_radar":true,"preferences":{"folder":"content://a"}}""")
        start()
        assertFalse(NotificationOptions.areEnabled())
        assertTrue(WallpaperOptions.isLocked && YoModel.options.isTutorialComplete && YoModel.options.featureSeen("radar"))
        assertEquals(Uri.parse("content://a"), PlatformConfig.optionsStorage!!.getUri("folder"))
        WallpaperOptions.isDarkGlass = true
        YoModel.options.setTutorialSwipeDownComplete(true)
        PlatformConfig.optionsStorage!!.remove("folder")
        PromoState.markFeatureSeen("sale")
        // One idle lets a single options save take in all four changes above.
        idle()
        with(saved()) {
            assertTrue(getJSONObject("wallpaper").getBoolean("darkGlass") && getJSONObject("wallpaper").getBoolean("lock"))
            assertTrue(getJSONObject("general").getBoolean("tutorialSwipeDownComplete") && getBoolean("featureSeen_sale"))
            assertFalse(getJSONObject("notification").getBoolean("enable") || getJSONObject("preferences").has("folder"))
            // The widget entries are written back as they were read.
            assertEquals(2, getJSONObject("widgets").getJSONObject("7").getInt("size"))
        }
    }

    @Test
    fun oldFileIsReadWhenTheFileIsMissing() {
        // With no options.json, the loader falls back to the file with the .oldFile suffix, and
        // its values are read and then saved into options.json.
        File(file.path + ".oldFile").writeText("""{"sound":{"volume":0.75}}""")
        // The loader picks its file when made; the Application made it before this test could write one.
        YoModel.mpOptions.loadTask = OptionsFileLoader()
        start()
        assertEquals(0.75f, SoundOptions.volume)
        assertEquals(0.75, saved().getJSONObject("sound").getDouble("volume"), 0.0)
    }

    @Test
    fun activityStartsAndStopsAreCounted() {
        val signals = ArrayList<Boolean>()
        // Records isActive at each activity signal.
        host.activitySignal.add { signals.add(host.isActive) }
        val activity = start()
        activity.pause()
        assertTrue(host.isActive && host.isPaused)
        activity.stop()
        activity.restart().resume()
        assertFalse(host.isPaused)
        // The first start gives true, the stop false and the restart true; the pause alone signals
        // nothing.
        assertEquals(listOf(true, false, true), signals)
        idle()
        // Two sessions: the first start and the restart.
        assertEquals(2L, GeneralSettings.getActivitySessionCount())
        activity.pause().stop()
        // An unmatched stop drives the count below zero: no signal, and isActive reports true.
        host.onActivityStopped(false)
        assertTrue(host.isActive)
        // The fourth signal comes from the matched stop just before; the unmatched stop adds none.
        assertEquals(4, signals.size)
    }

    @Test
    fun orientationListenersHearRealChangesAndANightModeFlipFires() {
        val portrait = ArrayList<Boolean>()
        host.addOrientationListener { portrait.add(it) }
        var nights = 0
        host.nightModeSignal.add { nights++ }
        RuntimeEnvironment.setQualifiers("+land")
        // The second, identical change must not call the listener again, which leaves one false
        // (landscape) entry.
        app.onConfigurationChanged(app.resources.configuration)
        app.onConfigurationChanged(app.resources.configuration)
        assertEquals(listOf(false), portrait)
        assertEquals(0, nights)
        // Switching on night mode fires the night signal once and leaves the orientation listener
        // untouched.
        RuntimeEnvironment.setQualifiers("+night")
        app.onConfigurationChanged(app.resources.configuration)
        assertEquals(1, nights)
        assertTrue(host.weatherUpdater.isNightMode)
        assertEquals(listOf(false), portrait)
        // The handler keeps the new configuration, with the night bits of uiMode set.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, host.configurationHandler.configuration!!.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun repeatedScreenBroadcastsFireOnce() {
        var on = 0
        var off = 0
        host.screenOnSignal.add { on++ }
        host.screenOffSignal.add { off++ }
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.turnScreenOn(false) // sends the broadcast; each is then sent a second time
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        power.turnScreenOn(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        // Two screen-off and two screen-on broadcasts each count only once.
        assertEquals(1, off)
        assertEquals(1, on)
    }

    @Test
    fun workFinishedWaitsForTheOptionsSaveAndTheLocationWrite() {
        start()
        val tasks = ArrayList<BaseTask>()
        // Both listeners collect each launched save or write task.
        Options.read.onSaveTaskLaunch.add { tasks.add(it.task) }
        val locations = host.model.locationManager
        locations.repository.getWriteTransactionTask().onStartSignal.add { tasks.add(it.task) }
        SoundOptions.volume = 0.1f
        // The volume change is expected to launch an options save, and selecting the location a
        // repository write.
        locations.selectLocation("#home", true)
        var finishedFirst: Boolean? = null
        // The callback records whether every collected task had finished at the moment it ran.
        host.runWhenWorkFinished { finishedFirst = tasks.all { it.isFinished } }
        idle()
        assertEquals(2, tasks.size)
        assertEquals(true, finishedFirst)
    }

    @Test
    fun locationServiceIsReplacedOnlyWhenTheChosenIdChanges() {
        // Starts with a debug location service chosen by its id.
        file.writeText("""{"debug":{"locationServiceId":"test_fused"}}""")
        start()
        val monitor = host.model.locationManager.geoLocationMonitor
        val first = monitor.locationService!!
        assertEquals("test_fused", first.id)
        SoundOptions.volume = 0.2f
        idle()
        // A save of an unrelated option must keep the same service instance.
        assertSame(first, monitor.locationService)
        // Clearing the choice falls back to the default service id, so the service is replaced.
        DebugOptions.locationServiceId = null
        idle()
        assertEquals(AppHost.getDefaultLocationServiceId(), monitor.locationService!!.id)
    }
}
