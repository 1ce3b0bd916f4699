package rs.lib.mp.event

/** Sends a value to each listener added, in the order they were added. */
open class EventDispatcher<T> {
    /**
     * A listener added twice is called twice, and removeListener takes off only one copy.
     */
    private val listeners = ArrayList<EventListener<T>>()

    fun add(listener: EventListener<T>) {
        listeners.add(listener)
    }

    /** The same as [add]. */
    fun listen(listener: EventListener<T>) = add(listener)

    /** Adds [listener] for the next dispatch only. */
    fun once(listener: EventListener<T>) {
        // The wrapper removes itself before calling listener, so a dispatch that listener starts
        // does not reach it again.
        add(object : EventListener<T> {
            override fun onEvent(e: T) {
                removeListener(this)
                listener.onEvent(e)
            }
        })
    }

    fun removeListener(listener: EventListener<T>) {
        listeners.remove(listener)
    }

    /** Listeners may remove themselves while it runs. */
    fun dispatch(value: T?) {
        for (listener in listeners.toList()) listener.onEvent(value)
    }

    // The HUD's show signal is listened to as addListener; a disposed guide drops its listeners.
    /** The same as [add]. */
    fun addListener(listener: EventListener<T>) = add(listener)

    fun removeAll() {
        listeners.clear()
    }
}
