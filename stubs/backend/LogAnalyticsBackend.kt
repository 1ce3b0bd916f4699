package backend

import common.AnalyticsTracker
import core.Logger

/** Stand-in for the analytics backend (not served on these machines): it writes events and user properties to the log. */
class LogAnalyticsBackend : AnalyticsTracker {
    override fun logEvent(name: String, params: Map<String, String>?) = Logger.log(TAG, "$name $params")

    override fun setUserProperty(name: String, value: String) = Logger.log(TAG, "$name=$value")

    private companion object {
        const val TAG = "analytics"
    }
}
