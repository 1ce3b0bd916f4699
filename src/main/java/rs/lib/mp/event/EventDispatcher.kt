package rs.lib.mp.event

/** Sends a value to each listener added, in the order they were added. */
class EventDispatcher<T> {
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        listeners.add(listener)
    }

    fun removeListener(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    /** Listeners may remove themselves while it runs. */
    fun dispatch(value: T?) {
        for (listener in listeners.toList()) listener.onEvent(value)
    }
}
