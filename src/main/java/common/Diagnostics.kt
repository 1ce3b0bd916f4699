package common

/** Extra diagnostics, on in beta builds. */
object Diagnostics {
    @JvmField
    var enabled = false
}
