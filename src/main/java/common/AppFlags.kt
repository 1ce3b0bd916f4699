package common

/**
 * Build and run flags, set in one place when the app starts.
 */
object AppFlags {
    @JvmField
    var isDebug = false

    /** Whether failures are sent to crash reporting. */
    @JvmField
    var reportErrors = true
}
