package backend

import android.util.Log
import common.CrashReporter
import core.Logger

/** Stand-in for the crash backend (not served on these machines): it writes reported errors and their keys to the log. */
class LogCrashBackend : CrashReporter {
    override fun report(e: Throwable) {
        Log.e(TAG, "reported", e)
    }

    override fun setCustomKey(key: String, value: String?) = Logger.log(TAG, "$key=$value")

    private companion object {
        const val TAG = "crash"
    }
}
