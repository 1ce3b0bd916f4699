/*
 * Holds the app's general settings and one-time flags as a single options node that is read from
 * and written to JSON. Most properties are delegated to set(...) with a default. doReadJson gives
 * each one a value from a fixed key, falling back to that same default, and doWriteJson writes it
 * back under the same key. Offer launch counters and seen feature ids are stored as keys built
 * from an id plus a suffix or prefix, and on read they are recovered by scanning every key. The
 * init block adds nested nodes as children, and each child reads and writes its own keys.
 */
package yo.lib.mp.model.options

import time.TimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.json.putInt
import rs.lib.mp.json.putLong
import rs.lib.mp.json.putString
import rs.lib.mp.json.putBoolean
import rs.lib.mp.json.putBooleanWithDefault
import rs.lib.mp.json.getString
import rs.lib.mp.json.getBoolean
import rs.lib.mp.json.getInt
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long

object GeneralOptions: OptionsNode("general") {
    /**
     * These constants serve as both the set(...) default and the fallback passed when reading and
     * writing, so changing one changes both places.
     */
    const val IS_PARALLAX_ENABLED = true
    const val TO_ANIMAGE_PHOTO_LANDSCAPES = true
    const val IS_IMMERSIVE_MODE = false
    const val RADAR_TRIAL_DAYS_LEFT = 5
    const val TO_SHOW_EXIT_CONFIRMATION = true
    const val TO_SHOW_EXTERNAL_STORAGE_ALERT = true
    /**
     * This is the only id that getDefaultOfferLaunchCount gives a delta of 10; every other id gets
     * 2.
     */
    const val ID_PHOTO_LANDSCAPE = "photoLandscape"
    const val ID_SALE = "sale"
    const val ID_ONGOING_NOTIFICATION_MISSING = "temperatureNotificationMissing"


    var isTutorialComplete by set(false)
    var isTutorialInspectorComplete by set(false)
    var isTutorialSwipeDownComplete by set(false)
    var isTutorialSwipeDownCancelled by set(false)
    var wasHudSwipedDown by set(false)
    var wasHudSwipedUp by set(false)
    var wasPhotoLandscapeMade by set(false)
    var wasAnyLandscapeSelected by set(false)
    var wasLandscapeButtonTapped by set(false)
    /**
     * Set once, by landscapeButtonTapped, on the first tap. It is persisted as a string through
     * TimeUtil.formatTime and parseTime.
     */
    var landscapeButtonTapTimestamp by set(0L)
    var toShowExternalStorageAlert by set(TO_SHOW_EXTERNAL_STORAGE_ALERT)
    var isParallaxEnabled by set(IS_PARALLAX_ENABLED)
    var toAnimatePhotoLandscapes by set(TO_ANIMAGE_PHOTO_LANDSCAPES)
    var gmtCorrectionMinutes by set(0)
    var isImmersiveMode by set(IS_IMMERSIVE_MODE)
    /**
     * A plain field, not delegated to set and not touched by doReadJson or doWriteJson, so it
     * starts as true whenever the object is initialised.
     */
    var isStatusBarVisible = true

    /**
     * Time when the rate button was clicked.
     * The rating is offered again 24h later.
     */
    var rateClickedGmt by set(0L)

    /**
     * Code of the version which was installed as first version first time
     */
    var installVersionCode by set(-1)

    var radarLastUseTimestamp by set(0L)

    /**
     * How many days are left in radar's trial period
     */
    var radarTrialDaysLeft by set(RADAR_TRIAL_DAYS_LEFT)


    /**
     * True if photo landscapes are already upgraded for YoWindow 2.4
     */
    var werePhotoLandscapesUpgradedForYoWindow_2_4 by set(false)
    var wereRegionsUpgradedForYoWindow_2_7 by set(false)

    var toShowExitConfirmation by set(TO_SHOW_EXIT_CONFIRMATION)

    /**
     * Skip post-splash interstitial
     */
    var toSkipPostSplashInterstitial by set(false)

    /**
     * Time of the last check for temperature leap notification
     */
    var lastTemperatureLeapCheckGmt by set(0L)

    /**
     * Time of the last check for rain notification
     */
    var lastRainCheckGmt by set(0L)

    /**
     * Nullable. When the key is absent, the null default passed to getString is what gets
     * assigned.
     */
    var storageYoWindowFolder by set<String?>(null)
    var lastSaleDate by set(0L)

    /**
     * Time when the rate offer was seen
     */
    var rateSeenGmt by set(0L)
    var wasRandomLandscapeOfferSeen by set(false)
    var wasOpenAnyLandscapeSeen by set(false)

    /**
     * Launch counters of the offers, by offer id
     */
    val offerMap = mutableMapOf<String, OfferInfo>()
    /**
     * Filled by markFeatureSeen and by any "featureSeen_" key found on read. As a set, adding the
     * same id twice keeps a single entry.
     */
    val seenFeatureIds = mutableSetOf<String>()

    /**
     * The three guides share the ReminderGuide type and differ only by node name, so their "show"
     * and "timestamp" keys live under separate names.
     */
    val backgroundLocationDisabledGuide = ReminderGuide("backgroundLocationDisabledGuide")
    val alarmNotificationDisabledGuide = ReminderGuide("alarmNotificationDisabledGuide")
    val authoredLandscapesAndroidQMigrationGuide = ReminderGuide("authoredLandscapesAndroidQMigrationGuide")
    /**
     * These fields alias the nested objects declared below, and the init block adds them as
     * children.
     */
    val seenLandscapes = SeenLandscapes
    val haveFun = Fun
    val appUpdate = AppUpdate

    /**
     * Strips a trailing suffix to recover an offer id. For example, "saleOfferLaunchCount" with
     * the suffix "OfferLaunchCount" gives "sale". A name without the suffix gives null.
     */
    private fun findIdForPostfix(id: String, postfix: String): String? {
        return if (id.endsWith(postfix)) {
            id.substring(0, id.length - postfix.length)
        } else {
            null
        }
    }

    /**
     * Registers six child nodes. These field initialisers appear above the init block, so they
     * have already run when addChild is called.
     */
    init {
        addChild(seenLandscapes)
        addChild(haveFun)
        addChild(appUpdate)
        addChild(backgroundLocationDisabledGuide)
        addChild(alarmNotificationDisabledGuide)
        addChild(authoredLandscapesAndroidQMigrationGuide)
    }

    /**
     * Strips a leading prefix. For example, "featureSeen_radar" with the prefix "featureSeen_"
     * gives "radar". A name that does not start with the prefix gives null.
     */
    private fun findIdForPrefix(id: String, prefix: String): String? {
        return if (id.startsWith(prefix)) {
            id.substring(prefix.length)
        } else {
            null
        }
    }

    /**
     * Only resetNextOfferLaunch uses this. It supplies the delta, not the count.
     */
    private fun getDefaultOfferLaunchCount(id: String): Long {
        return when (id) {
            ID_PHOTO_LANDSCAPE -> 10
            else -> 2
        }
    }

    /**
     * An id with no entry in offerMap returns 0. It does not return the default from
     * getDefaultOfferLaunchCount.
     */
    @JvmStatic
    fun getNextOfferLaunchCount(id: String): Long {
        return offerMap[id]?.launchCount ?: 0
    }

    /**
     * Returns 0 for an unknown id, like getNextOfferLaunchCount.
     */
    @JvmStatic
    fun getOfferLaunchDelta(id: String): Long {
        return offerMap[id]?.launchDelta ?: 0
    }

    /**
     * Marks a feature as seen when user learned about its existence.
     */
    @JvmStatic
    fun markFeatureSeen(featureId: String) {
        // The early return means invalidate() is not called when an id is marked a second time.
        if (seenFeatureIds.contains(featureId)) return
        seenFeatureIds.add(featureId)
        invalidate()
    }

    /**
     * Get-or-create: a missing id gets a new OfferInfo with both fields set to 0, stored in
     * offerMap. It does not call invalidate(), so callers that change data must do so.
     */
    private fun requestOfferInfo(id: String): OfferInfo {
        var info = offerMap[id]
        if (info == null) {
            info = OfferInfo()
            offerMap[id] = info
        }
        return info
    }

    /**
     * For example, resetNextOfferLaunch("sale") leaves delta = 2 and count = 0, and
     * resetNextOfferLaunch(ID_PHOTO_LANDSCAPE) leaves delta = 10. Each setter calls invalidate(),
     * so this triggers it twice.
     */
    @JvmStatic
    fun resetNextOfferLaunch(id: String) {
        val delta = getDefaultOfferLaunchCount(id)
        setOfferLaunchDelta(id, delta)
        setNextOfferLaunchCount(id, 0)
    }

    /**
     * Creates the entry if it is missing, so setting a count also leaves a delta of 0 until the
     * delta is set.
     */
    @JvmStatic
    fun setNextOfferLaunchCount(id: String, value: Long) {
        val info = requestOfferInfo(id)
        info.launchCount = value
        invalidate()
    }

    @JvmStatic
    fun setOfferLaunchDelta(id: String, value: Long) {
        val info = requestOfferInfo(id)
        info.launchDelta = value
        invalidate()
    }

    @JvmStatic
    fun wasFeatureSeen(featureId: String): Boolean {
        return seenFeatureIds.contains(featureId)
    }

    /**
     * json may be null. The rs.lib getters are called on it directly, so each field then receives
     * its fallback. The key strings differ from the property names (for example parallax, skipPsi,
     * last_rain_check_gmt) and must match doWriteJson exactly.
     */
    override fun doReadJson(json: JsonObject?) {
        isTutorialComplete = json.getBoolean("tutorialComplete", false)
        isTutorialInspectorComplete = json.getBoolean("tutorialInspectorComplete", false)
        isTutorialSwipeDownComplete = json.getBoolean("tutorialSwipeDownComplete", false)
        isTutorialSwipeDownCancelled = json.getBoolean("tutorialSwipeDownCancelled", false)
        wasHudSwipedDown = json.getBoolean("wasHudSwipedDown", false)
        wasHudSwipedUp = json.getBoolean("wasHudSwipedUp", false)
        wasPhotoLandscapeMade = json.getBoolean("photoLandscapeMade", false)
        wasAnyLandscapeSelected = json.getBoolean("landscapeWasSelected", false)
        wasLandscapeButtonTapped = json.getBoolean("landscapeButtonTapped", false)
        // A missing value passes null to TimeUtil.parseTime, the same path used for every timestamp here.
        landscapeButtonTapTimestamp = TimeUtil.parseTime(json.getString("landscapeButtonTapTimestamp", null))
        toShowExternalStorageAlert = json.getBoolean("showExternalStorageAlert", TO_SHOW_EXTERNAL_STORAGE_ALERT)
        isParallaxEnabled = json.getBoolean("parallax", IS_PARALLAX_ENABLED)
        toAnimatePhotoLandscapes = json.getBoolean("animatePhotoLandscapes", TO_ANIMAGE_PHOTO_LANDSCAPES)
        gmtCorrectionMinutes = json.getInt("gmtCorrectionMinutes", 0)
        isImmersiveMode = json.getBoolean("immersiveMode", IS_IMMERSIVE_MODE)
        rateClickedGmt = TimeUtil.parseTime(json.getString("rateClickedGmt", null))
        installVersionCode = json.getInt("installVersionCode", -1)
        radarLastUseTimestamp = TimeUtil.parseTime(json.getString("radarLastUseTimestamp", null))
        radarTrialDaysLeft = json.getInt("radarTrialDaysLeft", RADAR_TRIAL_DAYS_LEFT)
        werePhotoLandscapesUpgradedForYoWindow_2_4 = json.getBoolean("werePhotoLandscapesUpgradedForYoWindow_2_4", false)
        wereRegionsUpgradedForYoWindow_2_7 = json.getBoolean("wereRegionsUpgradedForYoWindow_2_7", false)
        toShowExitConfirmation = json.getBoolean("showExitConfirmation", TO_SHOW_EXIT_CONFIRMATION)
        toSkipPostSplashInterstitial = json.getBoolean("skipPsi", false)
        lastTemperatureLeapCheckGmt = TimeUtil.parseTime(json.getString("lastTemperatureLeapCheckGmt", null))
        lastRainCheckGmt = TimeUtil.parseTime(json.getString("last_rain_check_gmt", null))
        storageYoWindowFolder = json.getString("storageYoWindowFolder", null)
        lastSaleDate = TimeUtil.parseTime(json.getString("lastSaleDate", null))
        rateSeenGmt = TimeUtil.parseTime(json.getString("rateSeenGmt", null))
        wasRandomLandscapeOfferSeen = json.getBoolean("randomLandscapeOfferSeen", false)
        wasOpenAnyLandscapeSeen = json.getBoolean("openAnyLandscapeSeen", false)

        // Every key is checked against all three patterns, not just the fixed keys above. Existing
        // offerMap and seenFeatureIds entries are kept, so a read only adds to them or overwrites
        // them.
        if (json != null) {
            for ((name, value) in json){
                var s = findIdForPostfix(name, "OfferLaunchCount")
                if (s != null) {
                    // A matching key's value must be a JSON primitive holding a number. Otherwise
                    // the cast or .long throws.
                    requestOfferInfo(s).launchCount = (value as JsonPrimitive).long
                }
                s = findIdForPostfix(name, "OfferLaunchDelta")
                if (s != null) {
                    requestOfferInfo(s).launchDelta = (value as JsonPrimitive).long
                }
                // Only the key's presence is checked. The value is ignored, so a "featureSeen_x"
                // key marks x as seen whatever it holds.
                s = findIdForPrefix(name, "featureSeen_")
                if (s != null) {
                    seenFeatureIds.add(s)
                }
            }

        }
    }

    /**
     * This mirrors doReadJson key for key, and the fallbacks match. Renaming a key here without
     * renaming it there means the stored value is not read back.
     */
    override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
        parent.putBooleanWithDefault("tutorialComplete", isTutorialComplete, false)
        parent.putBooleanWithDefault("tutorialInspectorComplete", isTutorialInspectorComplete, false)
        parent.putBooleanWithDefault("tutorialSwipeDownComplete", isTutorialSwipeDownComplete, false)
        parent.putBooleanWithDefault("tutorialSwipeDownCancelled", isTutorialSwipeDownCancelled, false)
        parent.putBooleanWithDefault("wasHudSwipedDown", wasHudSwipedDown, false)
        parent.putBooleanWithDefault("wasHudSwipedUp", wasHudSwipedUp, false)
        parent.putBooleanWithDefault("photoLandscapeMade", wasPhotoLandscapeMade, false)
        parent.putBooleanWithDefault("landscapeWasSelected", wasAnyLandscapeSelected, false)
        parent.putBooleanWithDefault("landscapeButtonTapped", wasLandscapeButtonTapped, false)
        parent.putString("landscapeButtonTapTimestamp", TimeUtil.formatTime(landscapeButtonTapTimestamp))
        parent.putBooleanWithDefault("showExternalStorageAlert", toShowExternalStorageAlert, TO_SHOW_EXTERNAL_STORAGE_ALERT)
        parent.putBooleanWithDefault("parallax", isParallaxEnabled, IS_PARALLAX_ENABLED)
        parent.putBooleanWithDefault("animatePhotoLandscapes", toAnimatePhotoLandscapes, TO_ANIMAGE_PHOTO_LANDSCAPES)
        // Written unconditionally, unlike the putBooleanWithDefault calls, which take a default argument.
        parent.putInt("gmtCorrectionMinutes", gmtCorrectionMinutes)
        parent.putBooleanWithDefault("immersiveMode", isImmersiveMode, IS_IMMERSIVE_MODE)
        parent.putString("rateClickedGmt", TimeUtil.formatTime(rateClickedGmt))
        parent.putInt("installVersionCode", installVersionCode)
        parent.putString("radarLastUseTimestamp", TimeUtil.formatTime(radarLastUseTimestamp))
        parent.putInt("radarTrialDaysLeft", radarTrialDaysLeft)
        parent.putBoolean("werePhotoLandscapesUpgradedForYoWindow_2_4", werePhotoLandscapesUpgradedForYoWindow_2_4)
        parent.putBoolean("wereRegionsUpgradedForYoWindow_2_7", wereRegionsUpgradedForYoWindow_2_7)
        parent.putBoolean("showExitConfirmation", toShowExitConfirmation)
        parent.putBoolean("skipPsi", toSkipPostSplashInterstitial)
        parent.putString("lastTemperatureLeapCheckGmt", TimeUtil.formatTime(lastTemperatureLeapCheckGmt))
        parent.putString("last_rain_check_gmt", TimeUtil.formatTime(lastRainCheckGmt))
        parent.putString("storageYoWindowFolder", storageYoWindowFolder)
        parent.putString("lastSaleDate", TimeUtil.formatTime(lastSaleDate))
        parent.putString("rateSeenGmt", TimeUtil.formatTime(rateSeenGmt))
        parent.putBoolean("randomLandscapeOfferSeen", wasRandomLandscapeOfferSeen)
        parent.putBoolean("openAnyLandscapeSeen", wasOpenAnyLandscapeSeen)
        // Each id yields two keys. For example, "sale" is written as "saleOfferLaunchCount" and
        // "saleOfferLaunchDelta", which doReadJson splits back by suffix.
        for ((k, v) in offerMap) {
            parent.putLong(k + "OfferLaunchCount", v.launchCount)
            parent.putLong(k + "OfferLaunchDelta", v.launchDelta)
        }
        // Only seen ids exist in the set, so each one is written as "featureSeen_<id>": true.
        for (s in seenFeatureIds) {
            parent.putBoolean("featureSeen_$s", true)
        }
    }

    /**
     * True only when all four of these flags are set. The swipe-down tutorial flags are not part
     * of the check.
     */
    val areTutorialsComplete
        get() = (isTutorialComplete && isTutorialInspectorComplete && wasHudSwipedDown && wasHudSwipedUp)

    val isRateClickedExpire: Boolean
        get() {
            val gmt = rateClickedGmt
            if (TimeUtil.isUnset(gmt)) return false
            // 24L * 3600 * 1000 = 86,400,000, one day in milliseconds. An unset click time counts
            // as not expired.
            return TimeUtil.now() - gmt > 24L * 3600 * 1000
        }

    val isRateRequired: Boolean
        /**
         * We want to show the rating every year
         */
        get() {
            // Prefers rateSeenGmt and falls back to rateClickedGmt. If neither is set, a rating is
            // required immediately.
            var time = rateSeenGmt
            if (TimeUtil.isUnset(time)) {
                time = rateClickedGmt
            }
            if (TimeUtil.isUnset(time)) return true
            // 365L * 24 * 3600 * 1000 = 31,536,000,000, which is above Int's range. The leading L
            // keeps the product a Long. For example, if seen at time T, this becomes true once now
            // passes T + 31,536,000,000.
            return time + 365L * 24 * 3600 * 1000 < TimeUtil.now()
        }

    val toShowUnlimitedVsFreeAlert: Boolean
        get() {
            return true
        }

    /**
     * Only the first call records the timestamp. Later calls return before changing anything.
     */
    fun landscapeButtonTapped() {
        if (wasLandscapeButtonTapped) return
        wasLandscapeButtonTapped = true
        landscapeButtonTapTimestamp = TimeUtil.now()

    }

    /**
     * launchCount and launchDelta both start at 0. requestOfferInfo creates these objects, and the
     * offer setters and doReadJson fill them.
     */
    class OfferInfo {
        var launchCount: Long = 0
        var launchDelta: Long = 0
    }

    /**
     * A nested node named "fun" with a single flag, stored under the key "enabled".
     */
    object Fun: OptionsNode("fun") {
        var isEnabled by set(IS_ENABLED)

        /**
         * A const val is a compile-time constant, so using it in the set(...) default above its
         * declaration is fine.
         */
        const val IS_ENABLED = true

        override fun doReadJson(json: JsonObject?) {
            isEnabled = json.getBoolean("enabled", IS_ENABLED)
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBooleanWithDefault("enabled", isEnabled, IS_ENABLED)
        }
    }

    /**
     * The constructor name is passed to OptionsNode, so each instance is a separate node with its
     * own "show" and "timestamp" keys.
     */
    class ReminderGuide(name: String): OptionsNode(name) {

        var toShow by set(TO_SHOW)
        var timestamp by set(0L)

        override fun doReadJson(json: JsonObject?) {
            // "show" falls back to TO_SHOW (false). A missing timestamp goes to TimeUtil.parseTime
            // as null.
            toShow = json.getBoolean("show", TO_SHOW)
            timestamp = TimeUtil.parseTime(json.getString("timestamp", null))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putBooleanWithDefault("show", toShow, TO_SHOW)
            parent.putString("timestamp", TimeUtil.formatTime(timestamp))
        }

        companion object {
            const val TO_SHOW = false
        }


    }

    object AppUpdate : OptionsNode("appUpdate") {
        /**
         * The value round-trips as a string through TimeUtil.formatTime and parseTime, so the read
         * and write calls must stay paired.
         */
        var lastOfferVersionCode by set(0L)

        override fun doReadJson(json: JsonObject?) {
            lastOfferVersionCode = TimeUtil.parseTime(json.getString("lastOfferVersionCode", null))
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            parent.putString("lastOfferVersionCode", TimeUtil.formatTime(lastOfferVersionCode))
        }
    }

    /**
     * The node name "selectedLandscapes" differs from the object name. Its JSON keys are landscape
     * ids themselves, each mapped to a boolean.
     */
    object SeenLandscapes: OptionsNode("selectedLandscapes") {
        val idToSelected = mutableMapOf<String, Boolean>()

        fun wasNativeLandscapeSeen(id: String): Boolean {
            return idToSelected[id] ?: false
        }

        override fun doReadJson(json: JsonObject?) {
            if (json != null) {
                for ((name, value) in json) {
                    // Every key in this node is taken as a landscape id, and its value must be a
                    // JSON boolean primitive. Entries are added to idToSelected or overwrite
                    // existing ones.
                    idToSelected[name] = (value as JsonPrimitive).boolean
                }
            }
        }

        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            // This is the only doWriteJson here that calls super before writing its own keys.
            super.doWriteJson(parent)
            for ((k, v) in idToSelected) {
                parent.putBoolean(k, v)
            }
        }

        /**
         * Only ever stores true. It returns early, without calling invalidate(), when the id is
         * already true. A false read from JSON is overwritten.
         */
        fun setNativeLandscapeSeen(id: String) {
            if (idToSelected[id] == true) return
            idToSelected[id] = true
            invalidate()
        }
    }
}
