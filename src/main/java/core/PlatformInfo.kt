package core

/** What the platform offers the app. */
object PlatformInfo {
    /** WorkManager is not part of this build, so the alarm-based schedulers run. */
    @JvmField
    var useWorkManager = false
}
