package common

/**
 * The crash-reporting backend that ErrorReporting forwards to.
 */
interface CrashReporter {
    /**
     * value may be null; ErrorReporting passes it on as given.
     */
    fun setCustomKey(key: String, value: String?)

    fun report(e: Throwable)
}
