package yo.lib.mp.model

import core.RemoteConfigSource

/** The model's remote settings. */
class YoRemoteConfig(private val source: RemoteConfigSource) {
    /** The sale discount in percent; 0 means no sale. */
    val discountPercent: Int
        get() = (source.getValues()["discount_percent"] as? Number)?.toInt() ?: 0
}
