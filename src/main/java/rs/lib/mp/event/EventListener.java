package rs.lib.mp.event;

/** Receives what an EventDispatcher sends. */
public interface EventListener<T> {
    /**
     * It has a single method, so Kotlin lambdas convert to it.
     */
    void onEvent(T e);
}
