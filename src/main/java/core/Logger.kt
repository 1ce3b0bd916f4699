package core

import android.util.Log

/**
 * The app's log lines.
 */
object Logger {
    private const val TAG = "app"

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    // Options' problem lines (unexpected stored data).
    @JvmStatic
    fun warning(message: String) {
        Log.w(TAG, message)
    }
}
