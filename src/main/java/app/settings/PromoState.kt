/*
 * Keeps promotion and rate-prompt state as keys in the shared options JSON. Reads get that object
 * through Options.geti(false), and writes get it through Options.geti(true). Each write method
 * changes one key and then calls Options.write.invalidate(). Offer keys are the id plus a suffix,
 * and a missing count or delta falls back to the per-id launch limit.
 */
package app.settings

import org.json.JSONObject
import rs.lib.json.JsonUtil
import time.TimeUtil
import yo.lib.mp.model.options.Options

object PromoState {
    @JvmStatic
    fun isFeatureSeen(featureId: String?): Boolean {
        // A null id is rejected here instead of building the key "featureSeen_null".
        if (featureId == null) {
            throw RuntimeException("featureId is null")
        }
        return JsonUtil.getBoolean(optionsJson(false), "featureSeen_$featureId", false)
    }

    /**
     * This limit is the default for both the count and the delta. For "photoLandscape" it is 10,
     * and for any other id, for example "x", it is 2.
     */
    private fun getLaunchLimit(featureId: String) = if (featureId == "photoLandscape") 10L else 2L

    @JvmStatic
    fun getLastSaleDate(): Long {
        return TimeUtil.parseTime(JsonUtil.getString(optionsJson(false), "lastSaleDate"))
    }

    @JvmStatic
    fun getOfferLaunchCount(id: String): Long {
        // A missing count reads as the limit, not zero. An id with no stored key therefore looks
        // used up until resetOffer stores 0.
        return JsonUtil.getLong(optionsJson(false), "${id}OfferLaunchCount", getLaunchLimit(id))
    }

    private fun optionsJson(write: Boolean): JSONObject = Options.geti(write).getJson()

    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        return JsonUtil.getLong(optionsJson(false), "${id}OfferLaunchDelta", getLaunchLimit(id))
    }

    @JvmStatic
    fun isOpenAnyLandscapeSeen(): Boolean {
        return JsonUtil.getBoolean(optionsJson(false), "openAnyLandscapeSeen", false)
    }

    @JvmStatic
    fun markFeatureSeen(featureId: String?) {
        if (featureId == null) {
            throw RuntimeException("featureId is null")
        }
        JsonUtil.setBoolean(optionsJson(true), "featureSeen_$featureId", true)
        Options.write.invalidate()
    }

    @JvmStatic
    fun resetOffer(id: String) {
        // Resetting stores both values explicitly, so neither falls back to the limit default
        // again. The delta returns to the limit and the count returns to 0.
        setOfferLaunchDelta(id, getLaunchLimit(id))
        setOfferLaunchCount(id, 0)
    }

    @JvmStatic
    fun setLastSaleDate(date: Long) {
        JsonUtil.setString(optionsJson(true), "lastSaleDate", TimeUtil.formatTime(date))
        Options.write.invalidate()
    }

    @JvmStatic
    fun setOfferLaunchCount(id: String, count: Long) {
        JsonUtil.setLong(optionsJson(true), "${id}OfferLaunchCount", count)
        Options.write.invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, delta: Long) {
        JsonUtil.setLong(optionsJson(true), "${id}OfferLaunchDelta", delta)
        Options.write.invalidate()
    }

    @JvmStatic
    fun setOpenAnyLandscapeSeen(value: Boolean) {
        JsonUtil.setBoolean(optionsJson(true), "openAnyLandscapeSeen", value)
        Options.write.invalidate()
    }

    private fun getRateSeenGmt() = TimeUtil.parseTime(JsonUtil.getString(optionsJson(false), "rateSeenGmt", null))

    @JvmStatic
    fun shouldAskForRate(): Boolean {
        // The options JSON value is used first. OptionsPreferences is read only when that value is
        // unset.
        var rateSeenMoment = getRateSeenGmt()
        if (TimeUtil.isUnset(rateSeenMoment)) {
            rateSeenMoment = OptionsPreferences.getRateSeenTime()
        }
        // Asking is allowed when neither source has a recorded time.
        if (TimeUtil.isUnset(rateSeenMoment)) {
            return true
        }
        // ask again once a year (365 days) has passed
        return (rateSeenMoment + 31536000000L < TimeUtil.now())
    }

    fun markRateSeen() {
        // The current time is stored in the format that getRateSeenGmt parses back.
        JsonUtil.setString(optionsJson(true), "rateSeenGmt", TimeUtil.formatTime(TimeUtil.now()))
        Options.write.invalidate()
    }
}
