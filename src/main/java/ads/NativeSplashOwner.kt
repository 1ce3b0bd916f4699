package ads

import consent.ConsentController

/** Owns the native splash ad of one ad unit, shown as the user's consent allows. */
class NativeSplashOwner(val adUnitId: String, val consent: ConsentController)
