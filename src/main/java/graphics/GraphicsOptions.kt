package graphics

/** Graphics features of the app. */
object GraphicsOptions {
    @JvmField
    var enabled = false
}
