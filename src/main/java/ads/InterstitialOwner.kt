package ads

import consent.ConsentController

/** Owns the interstitial ad of one ad unit, shown as the user's consent allows. */
class InterstitialOwner(val adUnitId: String, val consent: ConsentController)
