package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeManager
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.options.MpOptions
import yo.lib.mp.model.weather.MomentWeather

object YoModel {
    /** The options tree; the app sets it when it starts. */
    lateinit var mpOptions: MpOptions

    /** The options facade over the app's preferences. */
    lateinit var options: YoOptions
    lateinit var remoteConfig: YoRemoteConfig
    val licenseManager = LicenseManager()

    @JvmField
    var store = Store.PLAY_STORE

    @JvmField
    var edition = Edition.FREE

    @JvmField
    val ad = YoAdvertisingModel()

    @JvmField
    val landscapeRepo = LandscapeRepository()

    val landscapeManager = LandscapeManager()

    /** Weather shown instead of the real one in debug builds. */
    @JvmField
    var debugWeather: MomentWeather? = null

    /** The free edition: ads and in-app billing. */
    @JvmStatic
    fun isFree(): Boolean = edition == Edition.FREE

    /** Loads the landscapes the app ships with. */
    @JvmStatic
    fun start() {
        // Does nothing until the app replaces the repository's loader; the default is empty.
        landscapeRepo.loadNativeLandscapeInfos()
    }

    // Builds whose store does not allow links to its pages set it.
    /** True when the app must not send the user to the store (the rate prompt is then not offered). */
    @JvmField
    var avoidStoreLinking = false
}
