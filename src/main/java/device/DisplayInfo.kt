package device

import android.content.res.Configuration

/** What the app needs to know about the display. */
object DisplayInfo {
    /**
     * Masks out the UI mode type bits before comparing with night yes.
     */
    @JvmStatic
    fun isNightMode(configuration: Configuration): Boolean =
        configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
