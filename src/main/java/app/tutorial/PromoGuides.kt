package app.tutorial

import app.settings.OptionsPreferences
import app.settings.PromoState
import localization.Localization
import window.MainWindow
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/** A promo in the feature dialog (the app's icon unless a picture is given); it ends when the dialog closes. */
abstract class PromoGuide(host: StartupGuideController, title: String?, summary: String?, imageResId: Int = R.mipmap.ic_launcher) :
    FeatureGuide(host) {
    init {
        this.title = title?.let(Localization::translate)
        this.summary = summary?.let(Localization::translate)
        this.imageResId = imageResId
    }

    override fun onDismissedAction() = finish()
}

/** A landscape's promo: OK opens the landscape; the promo is seen after OK or once shown long enough. */
class LandscapeFeatureGuide(host: StartupGuideController, private val landscapeId: String, imageResId: Int) :
    PromoGuide(host, null, null, imageResId) {
    private var featureId: String? = null

    fun setFeatureId(id: String) {
        featureId = id
    }

    override fun onOk() {
        (getWin() as MainWindow).selectLandscape(landscapeId, false)
        PromoState.markFeatureSeen(featureId)
    }

    override fun onDismissedAction() {
        if (isDisplayedLongEnough()) PromoState.markFeatureSeen(featureId)
        finish()
    }
}

/** OK ends the promo for good; otherwise it comes again after its launch delta. */
class PhotoLandscapeGuide(host: StartupGuideController) : PromoGuide(host, "Photo landscapes", "Make a landscape of your own photo.") {
    override fun onOk() = OptionsPreferences.setPhotoLandscapePromoDisabled(true)

    override fun onFinish() = offerLater(GeneralOptions.ID_PHOTO_LANDSCAPE)
}

class SaleGuide(host: StartupGuideController) : PromoGuide(host, "Sale", "The full edition for less, for a short time.") {
    init {
        title += " -" + YoModel.remoteConfig.discountPercent + "%"
        buttonText = Localization.translate("OK")
    }

    override fun onFinish() = offerLater(GeneralOptions.ID_SALE)
}

class OpenAnyLandscapeGuide(host: StartupGuideController) : PromoGuide(host, "Open any landscape", "Any landscape can now be opened for any location.") {
    override fun onFinish() = PromoState.setOpenAnyLandscapeSeen(true)
}

class ReportWeatherGuide(host: StartupGuideController) : PromoGuide(host, "Report the weather", "Tell others what the weather is like where you are.") {
    override fun onFinish() = PromoState.markFeatureSeen("reportWeatherButton")
}
