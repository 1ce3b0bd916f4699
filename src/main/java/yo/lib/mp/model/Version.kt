package yo.lib.mp.model

/** The build's version kind. */
object Version {
    /**
     * Java reads and writes this as a static field; it is false until set.
     */
    @JvmField
    var RELEASE = false
}
