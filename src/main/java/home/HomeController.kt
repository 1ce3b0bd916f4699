package home

/** Runs the home screen's work once the app has started. */
class HomeController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }
}
