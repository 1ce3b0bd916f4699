package signals

import rs.lib.mp.event.EventDispatcher

/** An event dispatcher that fires with no value ([fire]) or with one ([send]). */
class Signal<T> : EventDispatcher<T>() {
    /**
     * Listeners receive null here, so they must accept a null value.
     */
    fun fire() = dispatch(null)

    fun send(value: T?) = dispatch(value)
}
