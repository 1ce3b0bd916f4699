package common

/**
 * Build and run flags, set in one place when the app starts.
 */
object AppFlags {
    /**
     * These defaults hold until the start sets them: false everywhere, except true for
     * assertionsEnabled and reportErrors.
     */
    @JvmField
    var isDebug = false

    @JvmField
    var isBeta = false

    /** True when the app runs under its own test harness (test ad units and so on). */
    @JvmField
    var isTestMode = false

    @JvmField
    var assertionsEnabled = true

    /** True on the first launch after install (no install version code stored yet). */
    @JvmField
    var isFirstLaunch = false

    /** Forces the licence-change defaults (the forecast notification on) whatever the licence. */
    @JvmField
    var forceLicenseChange = false

    /** Whether failures are sent to crash reporting. */
    @JvmField
    var reportErrors = true

    /** Debug toasts on screen (the landscape organizer's, for one). */
    @JvmField
    var toastDebug = false
}
