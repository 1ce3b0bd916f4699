package backend

import android.app.Activity
import core.Logger

/** Stand-in for the ad consent SDK (not served on these machines): no consent is on record. */
object ConsentSdk {
    fun hasConsent() = false

    /** The consent form can't be shown here: the request is logged and no consent is recorded. */
    fun requestConsent(activity: Activity) = Logger.log("consent", "consent requested by ${activity.localClassName}")
}
