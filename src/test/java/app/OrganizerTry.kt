package app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import app.host.AppHost
import app.main.MainFragment
import app.tutorial.LocationGuide
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Starts the app as AppStart does (README "Landscape organizer"), opens the organizer with the main
 * screen's control, chooses a landscape (-Dlandscape=id, else one other than the current), and
 * closes the organizer with Back. The device has a fix (-Dfix=lat,lon, as AppStart.giveFix); a location
 * guide that is showing is answered with OK first. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class OrganizerTry {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // Starts from the files kept by earlier runs.
        AppStart.copyKept(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val main = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment
        val locations = AppHost.getInstance().model.locationManager
        // The fix is given after the start, because giveFix needs the location service the start
        // sets up.
        AppStart.giveFix()
        if (main.win.guideController.getCurrentGuide() is LocationGuide) {
            // As a user would: the first-run location guide's OK fixes the home where the device is.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            println("location guide: pressed \"OK\", home fixed: ${locations.fixedHomeId}")
        }
        // Fails when no home is known, for example when no home was fixed and no location was
        // detected.
        val home = locations.resolveCityIdOrNull("#home")!!
        fun landscapeText() = main.requireView().findViewById<TextView>(R.id.landscape_text).text
        println("home city: $home, stored landscape: ${LocationInfoCollection.get(home).landscapeId}, main screen: \"${landscapeText()}\"")

        main.requireView().findViewById<View>(R.id.landscape_button).performClick()
        idle()
        val organizer = main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container)!!
        val list = organizer.requireView().findViewById<RadioGroup>(R.id.landscape_list)
        val buttons = list.children.map { it as RadioButton }.toList()
        println("organizer shown: ${organizer.isVisible}, title bar: \"${activity.title}\"")
        for (button in buttons) println("  (${if (button.isChecked) "x" else " "}) ${button.text}  [${button.tag}]")
        println("  [${organizer.requireView().findViewById<TextView>(R.id.more_button).text}]")

        val wanted = System.getProperty("landscape")
        // Without -Dlandscape, the first unchecked button is chosen. first throws when no button
        // matches.
        val choice = buttons.first { if (wanted != null) it.tag == wanted else !it.isChecked }
        choice.performClick()
        // Printed before idle, so it shows the state right after the click, before posted work
        // runs.
        println("chose ${choice.text}: organizer shown: ${organizer.isVisible}, title bar: \"${activity.title}\"")
        idle()
        // Shows whether the choice reached the stored location info and the main screen.
        println("stored landscape for $home: ${LocationInfoCollection.get(home).landscapeId}, main screen: \"${landscapeText()}\"")
        println("locations.json: ${File(activity.filesDir, "locations.json").readText()}")

        // Opened again so that Back has an organizer to close.
        main.requireView().findViewById<View>(R.id.landscape_button).performClick()
        idle()
        println("opened again: organizer shown: ${organizer.isVisible}")
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        // isFinishing shows whether Back closed only the organizer or the whole activity.
        println("after Back: organizer shown: ${organizer.isVisible}, title bar: \"${activity.title}\", activity finishing: ${activity.isFinishing}")
        AppStart.copyKept(false)
    }
}
