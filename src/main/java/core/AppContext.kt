package core

import android.content.Context

/**
 * The application context, set once when the app starts.
 */
class AppContext private constructor(private val context: Context) {
    fun getContext(): Context = context

    companion object {
        private var instance: AppContext? = null

        @JvmStatic
        fun init(application: Context) {
            instance = AppContext(application.applicationContext)
        }

        @JvmStatic
        fun getInstance(): AppContext = checkNotNull(instance) { "AppContext.init has not run" }
    }
}
