package app.power

import android.app.Activity

/** The app's activities that other parts open. */
object ActivityRegistry {
    @JvmStatic
    var mainActivity: Class<out Activity>? = null
}
