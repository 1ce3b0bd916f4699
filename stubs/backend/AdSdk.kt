package backend

import android.app.Activity
import android.util.Log

/** Stand-in for the ad SDK (no ad network here): an interstitial "shows" as a log line and is counted. */
object AdSdk {
    var interstitialsShown = 0
        private set

    fun showInterstitial(activity: Activity, adUnitId: String, personalized: Boolean) {
        interstitialsShown++
        Log.i("AdSdk", "interstitial $adUnitId over ${activity.javaClass.simpleName}, personalized=$personalized")
    }
}
