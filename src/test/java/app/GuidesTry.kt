/*
 * Launches the main activity from files kept between runs, edits them first from system properties
 * if asked, and prints the guide dialog that appears. Kept files are copied into the app's files
 * directory, then option edits are written, then the activity is built and the main looper drained
 * before the device gets its fix. With -Dcomplete=true it presses the dialog's confirm button for
 * as long as the same guide stays current, then prints what follows. The app's files are copied
 * back at the end.
 */
package app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.main.MainFragment
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import yo.activity.MainActivity
import yo.app.R

/**
 * Starts the app as AppStart does and prints the startup guide's dialog (README "Startup guides").
 * The files are kept in target/app-start between runs; -Dfresh=true starts from none,
 * -Dset=general.installVersionCode=1000,... writes option values first, -Dfix=lat,lon gives the
 * device its fix (as AppStart.giveFix), -Dcomplete=true presses the dialog's positive button. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class GuidesTry {
    private val names = listOf("options.json", "locations.json")

    @Test
    fun run() {
        val dir = RuntimeEnvironment.getApplication().filesDir
        val kept = File("target/app-start")
        // Deleting the kept files means nothing is copied in below.
        if (System.getProperty("fresh") == "true") names.forEach { File(kept, it).delete() }
        names.forEach { File(kept, it).takeIf(File::exists)?.copyTo(File(dir, it), true) }
        System.getProperty("set")?.let { set ->
            val file = File(dir, "options.json")
            val json = if (file.exists()) JSONObject(file.readText()) else JSONObject()
            // Each comma-separated entry splits at '=' into a dotted path and a value; an entry
            // without '=' fails the destructuring.
            for ((path, value) in set.split(',').map { it.split('=') }) {
                val keys = path.split('.')
                // Walks to the parent of the last key, creating any missing objects on the way:
                // general.installVersionCode yields the general object, made if it is absent.
                val node = keys.dropLast(1).fold(json) { o, k -> o.optJSONObject(k) ?: JSONObject().also { o.put(k, it) } }
                // Tries a strict Boolean first, then a Long, else keeps the string: "1000" is
                // stored as 1000, "true" as true, and "True" as text.
                node.put(keys.last(), value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value)
            }
            file.writeText(json.toString())
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Needs the location service created by the start, so it follows the launch.
        AppStart.giveFix()
        // With no dialog the run ends here, before the files are copied back.
        var dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return println("No guide dialog")
        println("Guide dialog:\n" + describe(dialog))
        val guides = (activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment).win.guideController
        val guide = guides.getCurrentGuide()
        // Presses the positive button of each dialog the guide shows, until it ends.
        while (System.getProperty("complete") == "true" && dialog.isShowing) {
            // The guide's own layout has ok_button; a plain AlertDialog falls back to its positive
            // button.
            val ok = dialog.findViewById<View>(R.id.ok_button) ?: dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            println("pressing \"${(ok as TextView).text}\"")
            ok.performClick()
            idle()
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            // A guide with several steps stays current, so the loop presses again on its next
            // dialog.
            if (guide != null && guides.getCurrentGuide() === guide) continue
            println(if (dialog.isShowing) "then:\n" + describe(dialog) else "no further guide in this run")
            break
        }
        idle()
        names.forEach { File(dir, it).takeIf(File::exists)?.copyTo(File(kept, it), true) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun describe(dialog: AlertDialog): String {
        // A missing or hidden view yields null, which prints as the text null.
        fun text(id: Int) = dialog.findViewById<TextView>(id)?.takeIf { it.visibility == View.VISIBLE }?.text
        if (dialog.findViewById<View>(R.id.ok_button) != null) {
            return "  [${text(R.id.caption_text)}] ${text(R.id.title)}\n  ${text(R.id.summary)}\n  button: ${text(R.id.ok_button)}"
        }
        val buttons = listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)
            .mapNotNull { dialog.getButton(it)?.takeIf { b -> b.visibility == View.VISIBLE }?.text }
        return "  ${shadowOf(dialog).title}\n  ${shadowOf(dialog).message}\n  buttons: $buttons"
    }
}
