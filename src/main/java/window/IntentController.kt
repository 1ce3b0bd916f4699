package window

import android.app.Activity

/** The intent the main screen was opened with. */
class IntentController(private val activity: Activity) {
    /** Whether the screen was opened for something to handle (a link, a widget or a notification carries data or extras). */
    fun hasPendingIntent(): Boolean {
        val intent = activity.intent ?: return false
        // Null extras, or extras that are present but empty, do not count.
        return intent.data != null || intent.extras?.isEmpty == false
    }
}
