package debugtools

import android.content.Context

/** Developer tools of debug builds. */
object DebugTools {
    @JvmStatic
    var isInstalled = false
        private set

    /**
     * Only install sets isInstalled, and nothing resets it.
     */
    @JvmStatic
    fun install(context: Context) {
        isInstalled = true
    }
}
