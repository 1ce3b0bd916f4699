package yo.lib.mp.model.options

import rs.lib.json.JsonUtil
import time.TimeUtil

/** The ads' state, kept as flat keys of the options file. */
object AdsSettings {
    /** When the post-splash interstitial was last shown; unset (0) when never. */
    @JvmStatic
    fun getPsiDisplayTimestamp(): Long = TimeUtil.parseTime(JsonUtil.getString(Options.read.getJson(), "psiDisplayTimestamp"))
}
