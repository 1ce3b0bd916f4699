package common

/** The app's analytics: events and user properties go to the tracker given at start. */
object Analytics {
    private var tracker: AnalyticsTracker? = null

    @JvmStatic
    fun setTracker(tracker: AnalyticsTracker) {
        this.tracker = tracker
    }

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        // Calls before setTracker are dropped, not queued, so set the tracker early at start.
        tracker?.logEvent(name, params)
    }

    @JvmStatic
    fun track(name: String, params: Map<String, String>?) = logEvent(name, params)

    @JvmStatic
    fun setUserProperty(name: String, value: String) {
        tracker?.setUserProperty(name, value)
    }
}
