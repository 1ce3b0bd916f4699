package app.settings

import android.net.Uri
import org.json.JSONObject
import rs.lib.json.JsonUtil
import time.TimeConfig
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.Options

/**
 * The app's preferences: those GeneralOptions holds are read and written there; any other key
 * is kept in the options file's "preferences" object.
 */
object OptionsPreferences {
    private fun preferences(write: Boolean): JSONObject {
        val json = Options.geti(write).getJson()
        return json.optJSONObject("preferences") ?: JSONObject().also { if (write) json.put("preferences", it) }
    }

    @JvmStatic
    fun getString(key: String): String? = JsonUtil.getString(preferences(false), key)

    @JvmStatic
    fun getUri(key: String): Uri? = getString(key)?.let(Uri::parse)

    /** A null value removes the key. */
    @JvmStatic
    fun putString(key: String, value: String?) {
        JsonUtil.setString(preferences(true), key, value)
        Options.write.invalidate()
    }

    @JvmStatic
    fun remove(key: String) = putString(key, null)

    @JvmStatic
    fun wasLandscapeButtonTapped() = GeneralOptions.wasLandscapeButtonTapped

    @JvmStatic
    fun getLandscapeButtonTapTimestamp() = GeneralOptions.landscapeButtonTapTimestamp

    @JvmStatic
    fun markPhotoLandscapeMade() {
        GeneralOptions.wasPhotoLandscapeMade = true
    }

    @JvmStatic
    fun isPhotoLandscapeMade() = GeneralOptions.wasPhotoLandscapeMade

    @JvmStatic
    fun wasAnyLandscapeSelected() = GeneralOptions.wasAnyLandscapeSelected

    @JvmStatic
    fun isTutorialComplete() = GeneralOptions.isTutorialComplete

    @JvmStatic
    fun setTutorialComplete(value: Boolean) {
        GeneralOptions.isTutorialComplete = value
    }

    @JvmStatic
    fun isTutorialSwipeDownComplete() = GeneralOptions.isTutorialSwipeDownComplete

    @JvmStatic
    fun setTutorialSwipeDownComplete(value: Boolean) {
        GeneralOptions.isTutorialSwipeDownComplete = value
    }

    @JvmStatic
    fun markHudSwipedUp() {
        GeneralOptions.wasHudSwipedUp = true
    }

    @JvmStatic
    fun markHudSwipedDown() {
        GeneralOptions.wasHudSwipedDown = true
    }

    @JvmStatic
    fun getRateSeenTime() = GeneralOptions.rateSeenGmt

    /** The version code first installed; -1 until the first launch stores it. */
    @JvmStatic
    fun getInstallVersionCode() = GeneralOptions.installVersionCode

    @JvmStatic
    fun setInstallVersionCode(versionCode: Int) {
        GeneralOptions.installVersionCode = versionCode
    }

    @JvmStatic
    fun getTimeConfig() = TimeConfig(GeneralOptions.gmtCorrectionMinutes)

    // The options file is written with every node's values, defaults included.
    @JvmStatic
    fun ensureDefaults() = Options.write.invalidate()

    // The flags that decide which startup guide runs; those GeneralOptions has no field for are kept here.
    private fun flag(key: String, default: Boolean = false) = getString(key)?.toBoolean() ?: default

    private fun setFlag(key: String, value: Boolean) = putString(key, value.toString())

    /** The version code first installed (the same value as [getInstallVersionCode]). */
    @JvmStatic
    fun getFirstInstallVersionCode() = GeneralOptions.installVersionCode

    @JvmStatic
    fun isExternalStorageWarningEnabled() = GeneralOptions.toShowExternalStorageAlert

    @JvmStatic
    fun setExternalStorageWarningEnabled(value: Boolean) {
        GeneralOptions.toShowExternalStorageAlert = value
    }

    @JvmStatic
    fun isInspectorGuideComplete() = GeneralOptions.isTutorialInspectorComplete

    @JvmStatic
    fun isHudGuideComplete() = flag("hudGuideComplete")

    @JvmStatic
    fun setHudGuideComplete(value: Boolean) = setFlag("hudGuideComplete", value)

    @JvmStatic
    fun isFollowUpGuideComplete() = flag("followUpGuideComplete")

    @JvmStatic
    fun setFollowUpGuideComplete(value: Boolean) = setFlag("followUpGuideComplete", value)

    @JvmStatic
    fun isFollowUpGuideSkipped() = flag("followUpGuideSkipped")

    @JvmStatic
    fun setFollowUpGuideSkipped(value: Boolean) = setFlag("followUpGuideSkipped", value)

    @JvmStatic
    fun isTutorialSkipped() = flag("tutorialSkipped")

    @JvmStatic
    fun setTutorialSkipped(value: Boolean) = setFlag("tutorialSkipped", value)

    @JvmStatic
    fun isLandscapeSwipeDone() = flag("landscapeSwipeDone")

    @JvmStatic
    fun isLocationSwipeDone() = flag("locationSwipeDone")

    @JvmStatic
    fun isEggHuntEnabled() = flag("eggHuntEnabled", true)

    @JvmStatic
    fun isPhotoLandscapePromoDisabled() = flag("photoLandscapePromoDisabled")

    @JvmStatic
    fun setPhotoLandscapePromoDisabled(value: Boolean) = setFlag("photoLandscapePromoDisabled", value)
}
