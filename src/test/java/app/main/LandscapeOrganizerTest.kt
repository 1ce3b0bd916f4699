/*
 * Drives MainActivity under Robolectric to check the landscape organizer. Each test writes
 * locations.json before the activity starts, then opens the organizer through the main fragment's
 * landscape button or its organizerController. It picks a radio button by its text and checks the
 * organizer's visibility, the activity title, the landscape id in LocationInfoCollection and in
 * the file, and what the window shows. Work posted to the main looper runs only when idle() drains
 * it. Several assertions sit between a click and the next idle() on purpose, so they see the state
 * before posted work runs.
 */
package app.main

import ads.InterstitialOwner
import android.content.Intent
import android.os.Looper
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import app.host.AppHost
import backend.AdSdk
import categories.CategoriesFragment
import consent.ConsentController
import java.io.File
import org.json.JSONObject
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
import org.robolectric.android.controller.ActivityController
import organizer.LandscapeOrganizerViewModel
import picker.OrganizerResult
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.LandscapeViewModelFactory
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

/** The landscape organizer as the main screen opens it, and what a choice there does. */
@RunWith(RobolectricTestRunner::class)
class LandscapeOrganizerTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Looked up on every access rather than cached, so after app.recreate() it finds the rebuilt
     * fragment.
     */
    private val main get() = app.get().supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment
    /**
     * Nullable because the organizer can be removed entirely; the modified-landscape test expects
     * null here.
     */
    private val organizer get() = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container) as LandscapeOrganizerFragment?
    private val viewModel get() = ViewModelProvider(organizer!!, LandscapeViewModelFactory.get()).get(LandscapeOrganizerViewModel::class.java)

    /**
     * Runs everything queued on the main looper, including tasks queued by the tasks it runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app with a home city ("c1", showing Village) or with the home following geo location "g1". */
    private fun start(locations: String = """"fixedHomeId":"c1","infos":{"c1":{"landscapeId":"native.village"}}""") {
        // The argument is wrapped in braces. The default gives fixed home c1 showing Village,
        // while start("") writes "{}", so no home is known.
        File(files, "locations.json").writeText("{$locations}")
        // setup() takes the activity through create, start and resume, so the file must already
        // exist for the app to load it.
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    private fun open() {
        main.requireView().findViewById<android.view.View>(R.id.landscape_button).performClick()
        idle()
    }

    /**
     * Clicks the first child whose text equals name. It throws NoSuchElementException when none
     * matches, and ClassCastException if a child is not a RadioButton.
     */
    private fun RadioGroup.choose(name: String) = children.first { (it as RadioButton).text == name }.performClick()

    private fun list() = organizer!!.requireView().findViewById<RadioGroup>(R.id.landscape_list)

    private fun back() {
        app.get().onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /**
     * In-memory value; saved() reads the same landscape back from the file on disk instead.
     */
    private fun stored(id: String) = LocationInfoCollection.get(id).landscapeId

    /**
     * Throws JSONException when "infos" or the id is absent, so a test using it also asserts that
     * the entry was written.
     */
    private fun saved(id: String) = JSONObject(File(files, "locations.json").readText()).getJSONObject("infos").getJSONObject(id).getString("landscapeId")

    /**
     * Id of the landscape the window has loaded now, or null while none is loaded.
     */
    private fun shownLandscape() = main.win.modelAccess.landscapeState().current().getLandscape()?.id

    private val title get() = app.get().title.toString()

    @Test
    fun theControlOpensTheOrganizerWithTheLocationsLandscapeSelected() {
        start()
        open()
        assertTrue(organizer!!.isVisible)
        // single() also proves that exactly one button is checked.
        assertEquals("Village", list().children.single { (it as RadioButton).isChecked }.let { (it as RadioButton).text })
        assertEquals("Landscape Organizer", title)
    }

    @Test
    fun aChoiceIsStoredReloadedHandedBackOnceAndFollowedByAnInterstitial() {
        start()
        // An interstitial owner must be present for the choice to be followed by an ad. The
        // finally block clears it, because YoModel state outlives the test.
        YoModel.ad.interstitialOwner = InterstitialOwner("unit", ConsentController(false))
        // Baseline, since the shown-interstitial counter is shared across tests.
        val shown = AdSdk.interstitialsShown
        val results = ArrayList<Intent>()
        try {
            main.organizerController.openLandscapeOrganizer(null) { results.add(it) }
            idle()
            list().choose("Valley")
            // Checked before any idle(): the organizer is already hidden, the result is delivered
            // and the choice is stored and saved, but the window still shows Village until the
            // reload posted for the next idle() runs.
            assertTrue(organizer!!.isHidden)
            assertEquals("Weather Landscape", title)
            assertEquals("native.valley", results.single().getStringExtra("selectedLandscapeId"))
            assertEquals("native.valley", stored("c1"))
            assertEquals("native.valley", saved("c1"))
            assertEquals("native.village", shownLandscape())
            idle()
            assertEquals("the window reloads it", "native.valley", shownLandscape())
            assertEquals(shown + 1, AdSdk.interstitialsShown)
            // No enabled callback left means Back no longer returns to the organizer.
            assertFalse("Back no longer goes to the organizer", app.get().onBackPressedDispatcher.hasEnabledCallbacks())
            // Reopening must show the organizer's title; had the old result been delivered again,
            // the organizer would close and the title would change.
            open()
            assertTrue(organizer!!.isVisible)
            assertEquals("the result is not delivered again", "Landscape Organizer", title)
        } finally {
            YoModel.ad.interstitialOwner = null
        }
    }

    @Test
    fun moreOpensTheCategoryWhichBackClosesFirstAndWhoseChoiceReachesTheOrganizer() {
        start()
        open()
        // "More" puts a CategoriesFragment into the organizer's child manager, and the organizer
        // hides its menu meanwhile.
        organizer!!.requireView().findViewById<android.view.View>(R.id.more_button).performClick()
        val categories = organizer!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)
        assertTrue(categories is CategoriesFragment && !organizer!!.isMenuVisible)
        // The first Back pops only the category, leaving the organizer open with its menu back.
        back()
        assertNull(organizer!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment))
        assertTrue(organizer!!.isVisible && organizer!!.isMenuVisible)
        organizer!!.requireView().findViewById<android.view.View>(R.id.more_button).performClick()
        (organizer!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)!!.requireView() as RadioGroup).choose("Ocean")
        assertEquals("com.yowindow.ocean", stored("c1"))
        assertTrue(organizer!!.isHidden)
    }

    @Test
    fun aCategoryChoiceAfterReopeningOverTheOpenCategoryIsHandedBackOnce() {
        start()
        open()
        organizer!!.requireView().findViewById<android.view.View>(R.id.more_button).performClick()
        // A lambda, so each call finds the category fragment currently in the container.
        val categories = { organizer!!.childFragmentManager.findFragmentById(R.id.landscape_categories_fragment)!!.requireView() as RadioGroup }
        categories().choose("Ocean")
        // Reopens while the category is still in place; the next choice must be stored and
        // delivered only once, which the title check at the end confirms.
        open()
        categories().choose("Valley")
        assertEquals("native.valley", stored("c1"))
        open()
        assertEquals("the result is not delivered again", "Landscape Organizer", title)
    }

    @Test
    fun aChoiceBeforeAnyHomeIsKnownClosesTheOrganizerAndStoresNothing() {
        // With "{}" no home is known, so the choice only closes the organizer and nothing is
        // stored under "#home".
        start("")
        open()
        list().choose("Valley")
        assertTrue(organizer!!.isHidden)
        assertNull(stored("#home"))
    }

    @Test
    fun backClosesTheOrganizerOpenedTwiceWhichTookTheSecondArguments() {
        start()
        open()
        open()
        // A third open carries arguments preselecting Valley, and the list must follow these
        // latest arguments.
        main.organizerController.openLandscapeOrganizer(bundleOf("selectedLandscapeId" to "native.valley"), null)
        assertTrue((list().findViewWithTag<RadioButton>("native.valley")).isChecked)
        back()
        assertTrue(organizer!!.isHidden)
        assertEquals("Weather Landscape", title)
        // Three opens still need only one Back, and with no choice made c1 keeps Village.
        assertFalse("one Back releases the depth", app.get().onBackPressedDispatcher.hasEnabledCallbacks())
        assertEquals("native.village", stored("c1"))
    }

    @Test
    fun anOrganizerRestoredWithTheViewIsShownAgain() {
        start()
        open()
        // Recreating destroys and rebuilds the activity; the restored organizer must be visible
        // and still close on Back.
        app.recreate()
        idle()
        assertTrue(organizer!!.isVisible)
        back()
        assertTrue(organizer!!.isHidden)
    }

    @Test
    fun aResultBeforeTheAppIsReadyWaitsForIt() {
        start()
        open()
        // While paused, the choice hides the organizer at once, but storing it waits until resume.
        app.pause()
        list().choose("Valley")
        assertTrue(organizer!!.isHidden)
        assertEquals("native.village", stored("c1"))
        app.resume()
        assertEquals("native.valley", stored("c1"))
        assertFalse(app.get().onBackPressedDispatcher.hasEnabledCallbacks())
    }

    @Test
    fun onTheMainGeoLocationTheChoiceGoesToTheGeoLocationElseToTheCity() {
        // The home follows geo location g1, so the first choice goes to g1. Once c1 is the fixed
        // home, choices go to c1 and g1 keeps Valley.
        start(""""geoId":"g1","infos":{"g1":{"landscapeId":"native.village"}}""")
        open()
        list().choose("Valley")
        assertEquals("native.valley", saved("g1"))
        AppHost.getInstance().model.locationManager.setFixedHomeId("c1")
        open()
        list().choose("Ocean")
        assertEquals("com.yowindow.ocean", saved("c1"))
        assertEquals("native.valley", saved("g1"))
    }

    @Test
    fun aModifiedLandscapeIsReloadedAndTheOrganizerBuiltAnew() {
        start()
        open()
        // Posting a result marked as modified straight into the view model's LiveData removes the
        // organizer and marks Village for reload. The reload finishes only on the next idle().
        viewModel.results.value = OrganizerResult("native.village", landscapeModified = true)
        assertNull(organizer)
        assertTrue(LandscapeInfoCollection.get("native.village")!!.isReloadPending)
        idle()
        assertFalse(LandscapeInfoCollection.get("native.village")!!.isReloadPending)
        assertEquals("native.village", shownLandscape())
    }
}
