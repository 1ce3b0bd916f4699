/*
 * Loads Options from JSON text the way the app's loader does, checks the option objects that read
 * each top-level node, and follows how changes are saved. load() builds a fresh Options on a
 * temporary file, installs it as YoModel.mpOptions and listens for save launches and change
 * events. It then sets the JSON, and only after that marks the options loaded and allows
 * modifications. Saves run on the main looper, so tests call idle() before reading the file back
 * through saved(). Further tests cover defaults for missing nodes, a save asked for during a save,
 * and the report-button, notification-theme and general nodes.
 */
package yo.lib.mp.model.options

import android.os.Build
import android.os.Looper
import app.settings.NotificationOptions
import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point
import rs.lib.mp.task.TaskEvent
import time.TimeUtil
import units.UnitManager
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class OptionsTest {
    /**
     * Shared by every load() in a test, so a reload can read back what the previous save wrote.
     */
    private val file = File.createTempFile("options", ".json").apply { deleteOnExit() }
    /**
     * One entry per save task launched; changes gets one per onChange event.
     */
    private val launches = ArrayList<TaskEvent>()
    private val changes = ArrayList<Any?>()
    private lateinit var options: Options

    /** As the app's loader does: the file's JSON goes in, then changes are allowed. */
    private fun load(text: String) {
        // Each call replaces the options, so a later load() starts from this JSON alone.
        options = Options.instantiate(Options(file.path))
        YoModel.mpOptions = options
        options.onSaveTaskLaunch.add { launches.add(it) }
        options.onChange.add { changes.add(it) }
        // Values read here come before enableModifications(), which is why they launch no save.
        options.setJson(JSONObject(text))
        options.isLoaded = true
        options.enableModifications()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun saved(node: String) = JSONObject(file.readText()).getJSONObject(node)

    @Test
    fun readsEveryTopNodeAndSavesTwoChangesOnce() {
        load(FULL)
        assertTrue(UserWeatherOptions.isReportButtonVisible)
        assertEquals(3L, UserWeatherOptions.reportCount)
        // The file sets only the temperature unit, so wind speed keeps the custom system's default
        // "mps".
        assertEquals(listOf("custom", "f", "mps"), UnitManager.selected.let { listOf(it.id, it.units["temperature"], it.units["windSpeed"]) })
        assertFalse(UiOptions.hud.isVisible)
        assertTrue(UiOptions.Hud.inspector.isVisible && UiOptions.Hud.inspector.isPageChanged)
        assertFalse(UiOptions.Hud.locationSearchController.isKeyboardVisible)
        assertEquals("123", UiOptions.Hud.landscapeOrganizer.lastGeoLocationCityId)
        assertEquals(0.25f, SoundOptions.volume)
        assertTrue(DebugOptions.isFpsCounterVisible)
        // The nested radius object is read as a Point.
        assertEquals(Point(1.5f, 2.5f), DebugOptions.parallax.radius)
        idle()
        assertEquals("values set while reading save nothing", 0, launches.size)

        // Two changes before idle() are merged into one save and one change event.
        SoundOptions.volume = 0.75f
        UiOptions.hud.isVisible = true
        idle()
        assertEquals(1, launches.size)
        assertEquals(1, changes.size)
        assertEquals(0.75, saved("sound").getDouble("volume"), 0.0)
        // true is the default for HUD visibility, so it is left out of the saved file.
        assertFalse("a default value is left out", saved("ui").getJSONObject("hud").has("visible"))
        assertEquals("f", saved("unitSystem").getJSONObject("customUnitSystem").getString("temperature"))
        // An unset parallax focus is written as the string "NaN".
        assertEquals("NaN", saved("debug").getJSONObject("parallax").getString("focus"))
        // The unknown top-level key "flat" survives the save.
        assertEquals(1, JSONObject(file.readText()).getInt("flat"))
    }

    @Test
    fun missingNodesReadAsDefaults() {
        load(FULL)
        // Loading FULL first shows that a sparse file resets every value; the unknown unit system
        // "xyz" falls back to "us".
        load("""{"unitSystem":{"selected":"xyz"}}""")
        assertEquals("us", UnitManager.selected.id)
        assertEquals(15 * 60_000L, UserWeatherOptions.keepWeatherMs)
        assertEquals(0.5f, SoundOptions.volume)
        assertTrue(UiOptions.hud.isVisible && UiOptions.Hud.locationSearchController.isKeyboardVisible)
        assertFalse(DebugOptions.isFpsCounterVisible)
        assertFalse("short screen", UiOptions.Hud.inspector.isVisible)
        // A tall screen qualifier changes the inspector's default to visible.
        RuntimeEnvironment.setQualifiers("w400dp-h900dp-xxhdpi")
        load("{}")
        assertTrue("tall phone", UiOptions.Hud.inspector.isVisible)
    }

    @Test
    fun saveAskedDuringSaveRunsOnceAfterIt() {
        load("{}")
        SoundOptions.volume = 0.1f
        options.apply()
        // apply() during a running save launches nothing yet; one more save follows after idle()
        // and writes the latest volume, 0.2.
        SoundOptions.volume = 0.2f
        UiOptions.hud.isVisible = false
        options.apply()
        assertEquals(1, launches.size)
        idle()
        assertEquals(2, launches.size)
        assertEquals(0.2, saved("sound").getDouble("volume"), 1e-6)
    }

    @Test
    fun reportButtonChoiceSurvivesWriteAndRead() {
        load("{}")
        // At 19 sessions the button shows in the UI but not as a button; at 20 it shows there too.
        GeneralSettings.setActivitySessionCount(19)
        assertTrue(UserWeatherOptions.isReportButtonVisibleForUi)
        assertFalse(UserWeatherOptions.isReportButtonVisibleForButton)
        GeneralSettings.setActivitySessionCount(20)
        assertTrue("free, 20 sessions", UserWeatherOptions.isReportButtonVisibleForButton)
        UserWeatherOptions.isReportButtonVisible = true
        // Set true then false, and the false must come back after a write and reload.
        UserWeatherOptions.isReportButtonVisible = false
        idle()
        load(file.readText())
        assertFalse(UserWeatherOptions.isReportButtonVisibleForUi)
        assertFalse(UserWeatherOptions.isReportButtonVisibleForButton)
    }

    @Test
    fun listedVendorBelowAndroid10WithoutAStoredThemeGetsTheDayTheme() {
        load("{}")
        ShadowBuild.setManufacturer("asus")
        val sdk = Build.VERSION.SDK_INT
        // A listed manufacturer with SDK 28 and no stored theme. SDK_INT is restored in finally
        // because the static field would otherwise stay changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            NotificationOptions.readJson(JsonObject(emptyMap()))
            assertEquals("day", NotificationOptions.theme)
            // A stored theme wins over the vendor default.
            NotificationOptions.readJson(JsonUtil.parse("""{"theme":"dark"}""") as JsonObject)
            assertEquals("dark", NotificationOptions.theme)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun generalOptionsReadsAndWritesItsNode() {
        load("{}")
        GeneralOptions.readJson(JsonUtil.parse(GENERAL) as JsonObject)
        assertEquals(3L, GeneralOptions.getNextOfferLaunchCount("sale"))
        assertEquals(2L, GeneralOptions.getOfferLaunchDelta("sale"))
        assertTrue(GeneralOptions.wasFeatureSeen("radar") && GeneralOptions.isTutorialComplete)
        assertTrue(GeneralOptions.seenLandscapes.wasNativeLandscapeSeen("seaside"))
        assertTrue(GeneralOptions.backgroundLocationDisabledGuide.toShow)

        val now = TimeUtil.now()
        GeneralOptions.lastSaleDate = now
        GeneralOptions.rateSeenGmt = now
        val map = HashMap<String, JsonElement>()
        GeneralOptions.writeJson(map)
        // Reading null resets the node, after which a rating is required again.
        GeneralOptions.readJson(null)
        assertTrue(GeneralOptions.isRateRequired)
        // Reading back the written map restores the sale date, the rate time and the offer counts.
        GeneralOptions.readJson(JsonObject(map))
        assertEquals(now, GeneralOptions.lastSaleDate)
        assertFalse("seen just now", GeneralOptions.isRateRequired)
        assertEquals(3L, GeneralOptions.getNextOfferLaunchCount("sale"))
    }

    private companion object {
        const val FULL = """{"userWeather":{"showReportButton":true,"keepWeatherMs":60000,"reportCount":3},
            "unitSystem":{"selected":"custom","customUnitSystem":{"temperature":"f"}},"license":{},
            "ui":{"hud":{"visible":false,"inspector":{"visible":true,"pageChanged":true},
              "locationSearchController":{"keyboardVisible":false},"landscapeOrganizer":{"lastGeoLocationId":"123"}}},
            "sound":{"volume":0.25},"debug":{"fpsCounter":true,"parallax":{"radius":{"x":1.5,"y":2.5}}},
            "game":{},"eggHunt":{},"flat":1}"""
        const val GENERAL = """{"saleOfferLaunchCount":3,"saleOfferLaunchDelta":2,"featureSeen_radar":true,
            "tutorialComplete":true,"selectedLandscapes":{"seaside":true},"backgroundLocationDisabledGuide":{"show":true}}"""
    }
}
