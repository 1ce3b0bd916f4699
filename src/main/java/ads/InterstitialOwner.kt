package ads

import android.app.Activity
import backend.AdSdk
import consent.ConsentController

/** Owns the interstitial ad of one ad unit, shown as the user's consent allows. */
class InterstitialOwner(val adUnitId: String, val consent: ConsentController) {
    // Shown after a landscape is chosen in the organizer.
    fun show(activity: Activity) = AdSdk.showInterstitial(activity, adUnitId, consent.isPersonalizedAllowed())
}
