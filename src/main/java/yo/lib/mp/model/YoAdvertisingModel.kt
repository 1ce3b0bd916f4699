package yo.lib.mp.model

import ads.InterstitialOwner
import ads.NativeSplashOwner
import ads.RewardedVideoOwner
import consent.ConsentController

/** The app's ads and the consent they are shown under. */
class YoAdvertisingModel {
    /**
     * Each owner is null until the app sets it.
     */
    @JvmField
    var gdprController: ConsentController? = null

    @JvmField
    var rewardedVideoOwner: RewardedVideoOwner? = null

    @JvmField
    var interstitialOwner: InterstitialOwner? = null

    @JvmField
    var nativeSplashOwner: NativeSplashOwner? = null
}
