package common

/** A block to run later. */
fun interface Callback {
    /**
     * A fun interface, so a Kotlin lambda can be passed as a Callback.
     */
    fun run()
}
