package app.main

import android.app.Activity
import android.content.pm.ActivityInfo

/** The main screen's orientation: it turns with the device unless locked in the current one. */
class OrientationController(private val activity: Activity) {
    var isLocked: Boolean
        get() = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED
        set(value) {
            activity.requestedOrientation = if (value) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
}
