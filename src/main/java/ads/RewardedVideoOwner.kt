package ads

import consent.ConsentController

/** Owns the rewarded video ad of one ad unit, shown as the user's consent allows. */
class RewardedVideoOwner(val adUnitId: String, val consent: ConsentController)
