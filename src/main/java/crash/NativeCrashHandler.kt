package crash

/** Whether native crashes are caught; off on devices where that fails. */
object NativeCrashHandler {
    @JvmField
    var enabled = false
}
