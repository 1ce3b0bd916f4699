package window

import android.app.Activity
import app.host.AppHost
import app.main.MainFragment
import app.tutorial.StartupGuideController
import consent.ConsentController
import controller.GuideWindow
import core.AppContext
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/** The main screen's window around MainFragment: what it shows and the controllers it holds. */
class MainWindow(private val fragment: MainFragment) : GuideWindow {
    fun getFragment(): MainFragment = fragment

    fun getActivity(): Activity = fragment.requireActivity()

    // Startup guides: the window runs them and holds what they use.
    private val hud = Hud()
    val guideController = StartupGuideController(this)

    /** The model has loaded: the first guide that fits starts. */
    fun onModelLoaded() = guideController.startFirstGuide()

    override fun getThreadController(): ThreadController = AppContext.getInstance().getMainThread()

    fun getHud(): Hud = hud

    fun getIntentController() = IntentController(getActivity())

    /** The ad consent of the free edition; null in others. */
    fun getConsentController(): ConsentController? = YoModel.ad.gdprController

    /** Shows landscape [id] for the selected location, and stores it as that location's landscape unless [isPreview]. */
    fun selectLandscape(id: String?, isPreview: Boolean) {
        val locations = AppHost.getInstance().getModel().getLocationManager()
        val info = LocationInfoCollection.get(locations.resolveCityIdOrNull(locations.getSelectedId()) ?: LocationManager.HOME)
        info.setLandscapeId(id)
        if (!isPreview) info.apply()
    }
}
