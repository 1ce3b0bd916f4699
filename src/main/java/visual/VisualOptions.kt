package visual

/** Visual effects of the app. */
object VisualOptions {
    /**
     * Java reads and writes this as a static field; effects are off until it is set.
     */
    @JvmField
    var enabled = false
}
