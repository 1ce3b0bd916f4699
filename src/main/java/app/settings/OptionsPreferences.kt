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

    // Landscape organizer (issue 5): the options file is written with every node's values, defaults included.
    @JvmStatic
    fun ensureDefaults() = Options.write.invalidate()
}
