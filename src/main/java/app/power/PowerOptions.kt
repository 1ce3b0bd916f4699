package app.power

/** Power-saving features of the app. */
object PowerOptions {
    @JvmField
    var enabled = false
}
