package backend

import android.util.Log
import core.Logger

/** Stand-in for the crash backend (not served on these machines): it writes reported errors and their keys to the log. */
class LogCrashBackend {
    fun report(error: Throwable) {
        Log.e(TAG, "reported", error)
    }

    fun setCustomKey(key: String, value: String) = Logger.log(TAG, "$key=$value")

    private companion object {
        const val TAG = "crash"
    }
}
