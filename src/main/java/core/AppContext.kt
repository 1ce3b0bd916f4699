package core

import android.content.Context
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadUtil

/**
 * The application context, set once when the app starts.
 */
class AppContext private constructor(private val context: Context) {
    fun getContext(): Context = context

    /** Runs code on the main thread. */
    fun getMainThread(): ThreadController = ThreadUtil.current()

    companion object {
        private var instance: AppContext? = null

        /** The label of a resource found missing at start (a broken install); null when all are there. */
        @JvmField
        var failedResource: String? = null

        @JvmStatic
        fun init(application: Context) {
            // The application context is kept, not the given one, so no activity is held for the
            // app's lifetime.
            instance = AppContext(application.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppContext = checkNotNull(instance) { "AppContext.init has not run" }
    }
}
