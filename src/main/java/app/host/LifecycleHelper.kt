package app.host

/** Helps with the app's lifecycle once the model is loaded. */
class LifecycleHelper {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
