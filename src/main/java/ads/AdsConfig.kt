package ads

import session.ConsentProvider

/** Ad settings shared by the ad owners. */
object AdsConfig {
    @JvmField
    var consentProvider: ConsentProvider? = null
}
