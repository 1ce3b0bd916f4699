/*
 * Interface that Analytics forwards events and user properties to.
 */
package common

/** An analytics backend. */
interface AnalyticsTracker {
    fun logEvent(name: String, params: Map<String, String>?)

    fun setUserProperty(name: String, value: String)
}
