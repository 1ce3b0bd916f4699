package common

import core.Logger

/**
 * Non-fatal error reports, sent to the reporter set at app start, or logged when there is none.
 */
object ErrorReporting {
    private const val TAG = "ErrorReporting"
    private var reporter: CrashReporter? = null

    @JvmStatic
    fun setReporter(reporter: CrashReporter?) {
        this.reporter = reporter
    }

    @JvmStatic
    fun setCustomKey(key: String, value: String?) {
        // The elvis branch runs only when there is no reporter, since the call returns Unit
        // otherwise.
        reporter?.setCustomKey(key, value) ?: Logger.log(TAG, "$key=$value")
    }

    @JvmStatic
    fun report(e: Throwable) {
        reporter?.report(e) ?: Logger.log(TAG, "report: $e")
    }
}
