package rs.lib.mp.event

/**
 * Turns Kotlin lambdas into listeners through that conversion.
 */
object EventListeners {
    /** A listener that runs [block] with each value. */
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}
