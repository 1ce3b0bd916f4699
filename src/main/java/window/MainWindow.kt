package window

import android.app.Activity
import android.widget.TextView
import app.host.AppHost
import app.main.MainFragment
import app.tutorial.StartupGuideController
import consent.ConsentController
import controller.GuideWindow
import core.AppContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadUtil
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager

/** The main screen's window around MainFragment: what it shows and the controllers it holds. */
class MainWindow(private val fragment: MainFragment) : GuideWindow {
    fun getFragment(): MainFragment = fragment

    /**
     * Throws IllegalStateException while the fragment is not attached.
     */
    fun getActivity(): Activity = fragment.requireActivity()

    // What the landscape organizer controller asks of the window.
    private val dispatcher = Dispatcher()

    /** Runs the window's work on the main thread. */
    fun dispatcher() = dispatcher

    val modelAccess = ModelAccess()

    /**
     * Lazy, so the model must be loaded at first read. mainId reads the manager each time, so it
     * follows later selections.
     */
    private val locationState by lazy { MutableStateFlow(Location(AppHost.getInstance().model.locationManager)) }

    /** The selected location (the model must be loaded). */
    fun locationState(): StateFlow<Location> = locationState

    /** The id of the landscape being loaded; null while no load is under way. */
    fun landscapeRequest(): StateFlow<String?> = modelAccess.loader().request

    /** The user's consent to personalised ads; null in an edition without ads. */
    val adConsent: ConsentController?
        get() = YoModel.ad.gdprController

    /** True once the fragment's view is gone or has another window. */
    val isDisposed: Boolean
        get() = fragment.view == null || fragment.win !== this

    private fun showText(text: String) {
        // Does nothing once the view is gone or it has no landscape text view.
        fragment.view?.findViewById<TextView>(R.id.landscape_text)?.text = text
    }

    inner class Dispatcher {
        /**
         * The thread current when the window is built; later posts go there from any thread.
         */
        private val thread = ThreadUtil.current()

        val isCancelled: Boolean
            get() = isDisposed

        /** Runs [block] now when on the main thread. */
        fun post(block: () -> Unit) = thread.execute(block)

        /** Runs [block] after the work queued before it. */
        fun postLater(block: () -> Unit) = thread.post(block)
    }

    /** The landscape the window shows and the loader that loads it. */
    inner class ModelAccess {
        private val landscapeState = LandscapeState()
        private val loader = Loader()

        fun landscapeState() = landscapeState

        fun loader() = loader
    }

    inner class LandscapeState {
        private val current = CurrentLandscape()

        fun current() = current
    }

    inner class CurrentLandscape {
        private var landscape: LandscapeInfo? = null

        fun getLandscape() = landscape

        fun setLandscape(info: LandscapeInfo?) {
            landscape = info
            // Prefers the manifest name, then the id. With no landscape the text reads "Landscape:
            // null".
            showText("Landscape: " + (info?.manifest?.name ?: info?.id))
        }
    }

    /** Loads the selected location's landscape into the landscape state. */
    inner class Loader {
        val request = MutableStateFlow<String?>(null)

        /** Loads once [task] finishes; meanwhile the wait screen shows when [waitScreen]. */
        fun load(task: Task, waitScreen: Boolean) {
            // The id is fixed now; a selection change while the task runs does not change what is
            // shown.
            val id = selectedLandscapeId()
            request.value = id
            if (waitScreen) showText("Loading landscape")
            task.onFinishSignal.once {
                // Cleared even after disposal, so observers do not keep seeing a load as under
                // way.
                request.value = null
                if (!isDisposed) show(id)
            }
        }

        /** Shows the selected location's landscape now. */
        fun loadSelected() = show(selectedLandscapeId())

        private fun selectedLandscapeId(): String? {
            val manager = YoModel.landscapeManager
            // Throws when no location is selected. A location with no choice gets the first known
            // landscape; an unknown id gets null.
            return manager.resolveLandscapeIdOrNull(manager.findLandscapeIdForLocationId(checkNotNull(locationState.value.mainId)))
        }

        private fun show(id: String?) {
            val info = id?.let { LandscapeInfoCollection.get(it) }
            // The landscape is shown now, so its reload mark is cleared.
            info?.setReloadPending(false)
            modelAccess.landscapeState().current().setLandscape(info)
        }
    }

    // The startup guides: the window runs them and holds what they use.
    private val hud = Hud()
    /**
     * Declared after hud and modelAccess, so both are set when the controller receives this
     * window.
     */
    val guideController = StartupGuideController(this)

    /** The model has loaded: the first guide that fits starts. */
    fun onModelLoaded() = guideController.startFirstGuide()

    /**
     * Always the app's main thread, whatever thread built the window.
     */
    override fun getThreadController(): ThreadController = AppContext.getInstance().getMainThread()

    fun getHud(): Hud = hud

    /**
     * A new controller on each call; it reads the activity's intent when asked.
     */
    fun getIntentController() = IntentController(getActivity())

    /** The same as [adConsent]. */
    fun getConsentController(): ConsentController? = adConsent

    /** Shows landscape [id] for the selected location, and stores it as that location's landscape unless [isPreview]. */
    fun selectLandscape(id: String?, isPreview: Boolean) {
        val locations = AppHost.getInstance().getModel().getLocationManager()
        // A selected home resolves to its city; with no id, the info kept under
        // LocationManager.HOME is used.
        val info = LocationInfoCollection.get(locations.resolveCityIdOrNull(locations.getSelectedId()) ?: LocationManager.HOME)
        info.setLandscapeId(id)
        // A preview changes the info only in memory; apply writes it to the repository.
        if (!isPreview) info.apply()
        // Skipped once disposed, though the info keeps the new id.
        if (!isDisposed) modelAccess.loader().loadSelected()
    }
}
