/*
 * Starts MainActivity under Robolectric with prepared options.json and locations.json, then
 * follows the startup guides, which appear as alert dialogs. Each test marks in the options which
 * guides are already complete, launches, reads the latest dialog's title or text views, and
 * presses its positive button or cancels it. launch() returns the MainWindow, whose
 * guideController exposes the current guide and starts guides on request. Completion is checked
 * through OptionsPreferences, UiOptions and PromoState and, in the first test, in the saved
 * options file.
 */
package app.tutorial

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.host.AppHost
import app.main.MainFragment
import app.settings.OptionsPreferences
import app.settings.PromoState
import backend.StoreApp
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import time.TimeConfig
import time.TimeUtil
import window.MainWindow
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.UiOptions

/** The startup guides through the app's start: which guide the main window starts, the chains, and their dialogs. */
@RunWith(RobolectricTestRunner::class)
class StartupGuidesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Leaves the "general" object open, so callers append keys and close it. At 348
     * gmtCorrectionMinutes is appended inside "general", and the brace after it closes that object
     * before a top-level key follows.
     */
    private val introDone = """"preferences":{"hudGuideComplete":"true","followUpGuideComplete":"true"},"general":{"tutorialComplete":true,"tutorialInspectorComplete":true"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Writes the options (and a fixed home unless [home] is null) for the app's load. */
    private fun files(options: String, home: String? = "#home") {
        File(app.filesDir, "options.json").writeText(options)
        home?.let { File(app.filesDir, "locations.json").writeText("""{"fixedHomeId":"$it"}""") }
    }

    /**
     * Every call builds a new activity; the window comes from its main fragment.
     */
    private fun launch(intent: Intent? = null): MainWindow {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return (activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment).win
    }

    /**
     * Robolectric's most recently shown alert dialog, or null before any was shown.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun title() = shadowOf(dialog()).title.toString()

    private fun text(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    /**
     * The default is read at call time, so it is the positive button of whichever dialog is
     * latest.
     */
    private fun press(view: View = dialog().getButton(BUTTON_POSITIVE)) {
        view.performClick()
        idle()
    }

    private fun home() = LocationInfoCollection.get("#home").landscapeId

    @Test
    fun firstStartRunsTheLocationGuideThenTheHudInspectorAndFollowUpChain() {
        files("{}", null)
        val win = launch()
        assertEquals("Home location", title())
        press()
        val locations = AppHost.getInstance().model.locationManager
        // OK sets no home yet; the dialog closes and the guide waits for the device's location.
        assertTrue("OK waits for the device's fix", locations.fixedHomeId == null && !dialog().isShowing)
        // Gives the provider a last location. idle() lets the monitor pick it up, and the id is
        // formatted with two decimals, so 13.4 becomes "13.40".
        locations.geoLocationMonitor.locationService!!.provider.lastLocation = Location("fused").apply { latitude = 52.52; longitude = 13.4 }
        idle()
        assertEquals("geo:52.52,13.40", locations.geoLocationInfo!!.id)
        assertEquals(locations.geoLocationInfo!!.id, JSONObject(File(app.filesDir, "locations.json").readText()).getString("fixedHomeId"))
        assertEquals("Weather details", title())
        assertEquals("Next", dialog().getButton(BUTTON_POSITIVE).text)
        press()
        // "Next" on the details guide completes the HUD guide and opens the inspector before the
        // landscapes guide appears.
        assertTrue(OptionsPreferences.isHudGuideComplete() && UiOptions.Hud.inspector.isVisible)
        assertEquals("Landscapes", title())
        press()
        assertTrue(OptionsPreferences.isFollowUpGuideComplete())
        assertNull(win.guideController.getCurrentGuide())
        val saved = JSONObject(File(app.filesDir, "options.json").readText())
        assertEquals("true", saved.getJSONObject("preferences").getString("hudGuideComplete"))
        assertTrue(saved.getJSONObject("ui").getJSONObject("hud").getJSONObject("inspector").getBoolean("visible"))
    }

    @Test
    fun aPendingIntentOrACancelEndsTheStartAndASecondStartThrows() {
        files("{}", null)
        // A launch carrying a data intent shows no guide dialog at all.
        launch(Intent(app, MainActivity::class.java).setData(Uri.parse("app://landscape/native.valley")))
        assertNull(dialog())
        launch()
        assertEquals("Home location", title())
        // Cancelling the location guide leaves the home unset.
        dialog().cancel()
        idle()
        assertNull(AppHost.getInstance().model.locationManager.fixedHomeId)
        AppHost.getInstance().model.locationManager.setFixedHomeId("#home")
        // With a home set, the chain starts at the details guide; cancelling it ends the chain
        // with the inspector still hidden.
        val win = launch()
        assertEquals("Weather details", title())
        dialog().cancel()
        idle()
        assertFalse(dialog().isShowing || UiOptions.Hud.inspector.isVisible)
        assertNull(win.guideController.getCurrentGuide())
        // The first guide can be started only once per controller.
        assertThrows(IllegalStateException::class.java) { win.guideController.startFirstGuide() }
    }

    @Test
    fun hudAndTutorialDoneStartTheInspectorThenTheFollowUp() {
        // HUD guide and tutorial done, follow-up not done: the start opens the inspector and then
        // the landscapes guide.
        files("""{"preferences":{"hudGuideComplete":"true"},"general":{"tutorialComplete":true}}""")
        launch()
        assertTrue(UiOptions.Hud.inspector.isVisible)
        assertEquals("Landscapes", title())
    }

    @Test
    fun thePhotoPromoWaitsWhileItsLaunchCountIsMinusOne() {
        val now = Calendar.getInstance()
        // Minutes from now to the next 12:00, wrapped into 0..1439; at 14:30 it is (720 - 870 +
        // 1440) % 1440 = 1290.
        val toNoon = (12 * 60 - now.get(Calendar.HOUR_OF_DAY) * 60 - now.get(Calendar.MINUTE) + 1440) % 1440
        files("""{$introDone,"gmtCorrectionMinutes":$toNoon},"photoLandscapeOfferLaunchCount":0}""")
        launch()
        assertEquals("Photo landscapes", text(R.id.title))
        // With the launch count at -1 the photo promo is held back, so the next launch shows a
        // different guide.
        PromoState.setOfferLaunchCount("photoLandscape", -1)
        launch()
        assertEquals("Live wallpaper", title())
    }

    @Test
    fun featureDialogOfTheOceanPromo() {
        files("""{$introDone,"installVersionCode":1000}}""")
        val win = launch()
        // Reads the caption, title and OK button of the feature dialog in that order.
        assertEquals(listOf("Updated", "Ocean - Updated", "Try"), listOf(R.id.caption_text, R.id.title, R.id.ok_button).map(::text))
        assertTrue(text(R.id.summary).endsWith("Fish and ships"))
        val ocean = win.guideController.getCurrentGuide() as FeatureGuide
        // Checked right after showing, before any time has passed.
        assertFalse(ocean.isDisplayedLongEnough())
        val image = dialog().findViewById<View>(R.id.image)
        assertEquals(View.VISIBLE, image.visibility)
        // A click on the image accepts the promo: the dialog closes, the home gets the promo's
        // landscape and the feature is marked seen.
        press(image)
        assertFalse(dialog().isShowing)
        assertEquals("com.yowindow.ocean", home())
        assertTrue(PromoState.isFeatureSeen("com.yowindow.ocean-update") && ocean.isFinished)

        // In landscape orientation the feature dialog hides its image.
        RuntimeEnvironment.setQualifiers("+land")
        val controller = launch().guideController
        // A priority guide built in the test and started directly, outside the startup chain.
        val village = LandscapeFeatureGuide(controller, "native.village", R.drawable.ocean_promo_512).apply { setFeatureId("village"); isPriority = true }
        controller.startGuide(village)
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.image).visibility)
        // Cancelling finishes the guide without changing the home or marking the feature seen.
        dialog().cancel()
        idle()
        assertEquals("com.yowindow.ocean", home())
        assertTrue(village.isFinished && !PromoState.isFeatureSeen("village"))
        // Once TimeUtil is reconfigured the guide counts as displayed long enough. TimeConfig(0)
        // is set again afterwards because TimeUtil is shared by later tests.
        TimeUtil.configure(TimeConfig(1))
        assertTrue(village.isDisplayedLongEnough())
        TimeUtil.configure(TimeConfig(0))
    }

    @Test
    fun dialogsOnRequest() {
        // The external-storage flag makes the storage warning the first dialog; unchecking its box
        // before OK turns the warning off.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_EXTERNAL_STORAGE
        files("""{"preferences":{"hudGuideComplete":"true","followUpGuideComplete":"true"},"general":{"tutorialInspectorComplete":true}}""")
        val controller = launch().guideController
        dialog().findViewById<CheckBox>(R.id.alert_checkbox).isChecked = false
        press()
        assertFalse(OptionsPreferences.isExternalStorageWarningEnabled())
        controller.startGuide(StartupGuideController.ReviewGuide(controller))
        assertEquals("Do you like the app?", title())
        // Showing the review guide clears the need to ask for a rating.
        assertFalse(PromoState.shouldAskForRate())
        controller.startTutorial()
        // The tutorial takes three positive presses to complete.
        repeat(3) { press() }
        assertTrue(OptionsPreferences.isTutorialComplete())
        controller.showOpenDialog("New", "Valley", "native.valley")
        press()
        assertEquals("native.valley", home())
        // The update dialog's positive button opens the store page recorded in StoreApp.lastPage.
        controller.showUpdateDialog("native.valley")
        assertEquals("Update", dialog().getButton(BUTTON_POSITIVE).text)
        press()
        assertEquals("details?id=yo.app", StoreApp.lastPage)
    }
}
