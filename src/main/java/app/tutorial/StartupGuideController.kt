/*
 * Decides which guide, if any, to run when the main screen starts, and chains the onboarding
 * guides that follow one another. startFirstGuide walks a fixed priority order (pending intent,
 * home location, HUD guide, tutorial, inspector, consent, egg hunt, landscape notices, follow-up,
 * external storage, then a promo block) and starts at most one guide per call before returning.
 * The location, HUD and inspector guides carry finish listeners that dispose the finished guide
 * and, unless it was cancelled, start the next onboarding step. inspectorStarted is shared between
 * startFirstGuide and HudGuideListener so the inspector guide is created at most once per
 * controller. Standalone AlertDialogs cover the external storage warning and the open and update
 * landscape prompts.
 */
package app.tutorial

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import app.host.AppHost
import app.main.MainFragment
import app.settings.NotificationOptions
import app.settings.OptionsPreferences
import app.settings.PromoState
import controller.GuideController
import controller.GuideWindow
import common.AppFlags
import common.ErrorReporting
import core.AppContext
import guide.Guide
import localization.Localization
import common.Analytics
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import system.InstallLocation
import system.NotificationCheck
import helpers.Strings
import time.TimeUtil
import window.MainWindow
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions

class StartupGuideController(win: GuideWindow) : GuideController(win) {
    /**
     * Finishes right after showing the warning, so the guide chain does not wait for the user to
     * answer the dialog.
     */
    private inner class HomeGuide(host: StartupGuideController) : HostedGuide(host) {
        protected override fun onStart() {
            showExternalStorageWarning()
            finish()
        }
    }

    /**
     * Shows the HUD and finishes once the HUD reports it has been shown; ourInstance tracks a
     * single live instance, and creating a second one is reported but still allowed.
     */
    class InspectorGuide(host: StartupGuideController) : HostedGuide(host) {
        private val hudListener = HudListener()
        protected override fun onStart() {
            // Runs later on the window thread; the guide may already have finished by then, hence
            // the isFinished check before the listener is attached.
            getWin().getThreadController().post {
                if (isFinished) {
                    return@post
                }
                val hud = (getWin() as MainWindow).getHud()
                hud!!.onShowSignal.addListener(hudListener)
                hud.show()
            }
        }

        /**
         * Detaches itself on the first show event, then posts finish to the main thread; cancel
         * and finish are checked again inside the post because either can happen before it runs.
         */
        private inner class HudListener : EventListener<Event> {
            override fun onEvent(event: Event) {
                if (isFinished) {
                    return
                }
                val hud = (getWin() as MainWindow).getHud()
                hud!!.onShowSignal.removeListener(this)
                AppContext.getInstance().getMainThread().post {
                    if (isCancelled) return@post
                    if (isFinished) {
                        return@post
                    }
                    finish()
                }
            }
        }

        /**
         * Clearing ourInstance here lets a later InspectorGuide be created without an error
         * report.
         */
        protected override fun onFinish() {
            super.onFinish()
            // Finished or cancelled before the HUD's show signal, the listener would stay attached.
            (getWin() as MainWindow).getHud().onShowSignal.removeListener(hudListener)
            ourInstance = null
        }

        companion object {
            private var ourInstance: InspectorGuide? = null
        }

        init {
            if (ourInstance != null) ErrorReporting.report(IllegalStateException("ourInstance is not null"))
            ourInstance = this
        }
    }

    /**
     * Launches the review dialog.
     */
    class ReviewGuide(host: StartupGuideController) : HostedGuide(host) {
        protected override fun onStart() {
            val mainFragment = (getWin() as MainWindow).getFragment()
            val dialogController = mainFragment.fiveStarDialogController
            dialogController.show()
            finish()
        }

        protected override fun onFinish() {
            super.onFinish()
            ourInstance = null
        }

        companion object {
            private var ourInstance: ReviewGuide? = null
        }

        init {
            if (ourInstance != null) ErrorReporting.report(IllegalStateException("ourInstance is not null"))
            ourInstance = this
        }
    }

    /**
     * Guards startFirstGuide so that it can run only once per controller.
     */
    private var firstGuideStarted = false
    private val homeSetupListener = LocationGuideListener()
    /**
     * Returns true only when it started the promo guide, which tells startFirstGuide to stop; it
     * returns false when the update id is already marked seen or the first-install version code is
     * above 1045.
     */
    private fun showOceanPromoIfNeeded(): Boolean {
        if (PromoState.isFeatureSeen("com.yowindow.ocean" + "-update")
            || OptionsPreferences.getFirstInstallVersionCode() > 1045
        ) {
            return false
        }
        val guide = LandscapeFeatureGuide(this, "com.yowindow.ocean", R.drawable.ocean_promo_512)
        guide.caption = Localization.translate("Updated")
        val info = LandscapeInfoCollection.get("com.yowindow.ocean") as LandscapeInfo
        val title = info.manifest.name
        // Throws IllegalStateException if the landscape manifest has no name, before any guide is
        // started.
        checkNotNull(title)
        guide.title = Localization.translate(title) + " - " + Localization.translate("Updated")
        guide.summary = "\uD83D\uDC33\u26F5\uD83D\uDEF3\uFE0F " + Localization.translate("Fish and ships")
        // Uses the same id that is checked at the top of this method, so the promo is keyed to
        // that seen flag.
        guide.setFeatureId("com.yowindow.ocean" + "-update")
        startGuide(guide)
        return true
    }

    /**
     * The checkbox starts checked; OK stores its state as the warning preference, so unchecking it
     * stops startFirstGuide from creating HomeGuide later, while cancelling the dialog leaves the
     * preference as it was.
     */
    private fun showExternalStorageWarning() {
        val view = View.inflate(activityHost.getActivity(), R.layout.alert_check_box, null)
        val checkBox = view.findViewById<CheckBox>(R.id.alert_checkbox)
        checkBox.isChecked = true
        checkBox.text = Localization.translate("Show again")
        val builder = AlertDialog.Builder(activityHost.getActivity())
        val title = Localization.translate("YoWindow installed on an external storage.")
        builder.setMessage(Localization.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(view)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK", DialogInterface.OnClickListener { dialog, which ->
                OptionsPreferences.setExternalStorageWarningEnabled(checkBox.isChecked)
            })
        builder.create().show()
    }

    /**
     * Re-read from the window on every access rather than cached.
     */
    val activityHost: MainFragment
        get() = (getWin() as MainWindow).getFragment()

    /**
     * The positive button selects the given landscape with the second argument false; dismissing
     * the dialog does nothing.
     */
    fun showOpenDialog(title: String?, message: String?, landscapeId: String?) {
        val activity = activityHost.getActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(Localization.translate("Open"), DialogInterface.OnClickListener { dialog, which ->
                activityHost.win.selectLandscape(landscapeId, false)
            })
        builder.create().show()
    }

    /**
     * The landscape id is shown as the dialog title, and the positive button opens the store page
     * through activityHost.
     */
    fun showUpdateDialog(landscapeId: String?) {
        val message = Localization.translate("You need to update YoWindow")
        val activity = activityHost.getActivity()
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
            .setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setTitle(landscapeId)
            .setPositiveButton(Localization.translate("Update"), DialogInterface.OnClickListener { dialog, which ->
                activityHost.openRateInStore()
            })
        builder.create().show()
    }

    /**
     * Does nothing if a TutorialGuide is already current, so repeated calls do not stack
     * tutorials.
     */
    override fun startTutorial() {
        if (getCurrentGuide() !is TutorialGuide) {
            val guide = TutorialGuide(this)
            guide.setScript(TutorialScript.createDefault())
            guide.isPriority = true
            startGuide(guide)
        }
    }

    fun startFirstGuide() {
        if (firstGuideStarted) {
            throw IllegalStateException("startFirstGuide() called for the second time")
        }
        // Set before the pending-intent check, so even a call that returns early uses up the
        // single allowed call.
        firstGuideStarted = true
        val app = activityHost
        // A pending intent suppresses every startup guide for this launch.
        if (app.getWin().getIntentController().hasPendingIntent()) {
            return
        }
        val locationManager = AppHost.getInstance().getModel().getLocationManager()
        // Without a fixed home, the location guide runs and homeSetupListener continues the chain
        // to the HUD guide.
        if (locationManager.getFixedHomeId() == null) {
            val guide: Guide = LocationGuide(this)
            guide.onFinishSignal.add(homeSetupListener)
            startGuide(guide)
            return
        }
        // In test mode nothing after the home location setup is started.
        if (AppFlags.isTestMode) {
            return
        }
        if (!OptionsPreferences.isHudGuideComplete()) {
            val guide: Guide = HudGuide(this)
            guide.onFinishSignal.add(hudGuideListener)
            startGuide(guide)
            return
        }
        if (!UiOptions.hud.isVisible && !OptionsPreferences.isTutorialComplete()) {
            val guide = TutorialGuide(this)
            guide.setScript(TutorialScript.createDefault())
            guide.isPriority = true
            startGuide(guide)
            return
        }
        // inspectorStarted is also set from HudGuideListener, so this branch reports and stops if
        // that path already created the inspector guide.
        if (!OptionsPreferences.isInspectorGuideComplete() && !UiOptions.Hud.inspector.isVisible) {
            if (inspectorStarted) {
                ErrorReporting.report(IllegalStateException("Inspector Tutorial was already started"))
                return
            }
            inspectorStarted = true
            val tutorial = InspectorGuide(this)
            tutorial.onFinishSignal.add(inspectorGuideListener)
            startGuide(tutorial)
            return
        }
        // Consent is requested without returning, so a guide below may still start in the same
        // call.
        if (AppHost.getInstance().getSettings().getBoolean("support_gdpr")) {
            val consentController = app.getWin().getConsentController()
            if (consentController != null) {
                if (consentController.isRequired()) {
                    consentController.requestConsent(app)
                }
            }
        }
        val locationId = locationManager.resolveHomeId()
        val info = LocationInfoCollection.get(locationId)
        if (info.isNotableDate(TimeUtil.getLocalTime(info.getTimeZone()), 4) && OptionsPreferences.isEggHuntEnabled() && !EggHuntOptions.getEggHuntModel().isWelcomeSeen()) {
            startGuide(EggHuntGuide(this))
            return
        }
        // When landscape notifications are turned off, the landscapes are marked as notified and
        // the flow continues, so this check will not match again for the same landscapes.
        if (LocationLandscapeUtil.findLandscapesToNotifyAbout(locationId).isNotEmpty()) {
            if (NotificationOptions.isLandscapeNotificationsEnabled) {
                startGuide(NewLandscapesGuide(this))
                return
            } else LocationLandscapeUtil.markAllLandscapesNotified(locationId)
        }
        // Likewise, the pending flag is cleared when notifications are off, so later launches skip
        // this check.
        if (GeneralSettings.isNewLandscapesNotificationPending()) {
            if (NotificationOptions.isLandscapeNotificationsEnabled) {
                val guide = NewLandscapesGuide(this)
                guide.isPending = true
                startGuide(guide)
                return
            } else GeneralSettings.setNewLandscapesNotificationPending(false)
        }
        if (!OptionsPreferences.isFollowUpGuideComplete() && !OptionsPreferences.isFollowUpGuideSkipped()) {
            startGuide(FollowUpGuide(this))
            return
        }
        // The analytics event is logged on every call that gets this far, whether or not the
        // warning is shown.
        val isInstalledExternally =
            InstallLocation.isExternal(AppContext.getInstance().getContext())
        val data = HashMap<String, String>()
        data["action"] = Strings.fromBoolean(isInstalledExternally)
        Analytics.logEvent("externalStorage", data)
        if (OptionsPreferences.isExternalStorageWarningEnabled() && isInstalledExternally) {
            startGuide(HomeGuide(this))
            return
        }
        // && binds tighter than ||, so, for example, 10 sessions on a non-beta build enters the
        // promo block even when the tutorial is unfinished; with 20 sessions, the tutorial neither
        // completed nor skipped, and the swipes not both done, control falls through to the
        // TutorialGuide at the end.
        if (OptionsPreferences.isLandscapeSwipeDone() && OptionsPreferences.isLocationSwipeDone()
            || OptionsPreferences.isTutorialComplete()
            || OptionsPreferences.isTutorialSkipped()
            || GeneralSettings.getActivitySessionCount() < 15 && !AppFlags.isBeta
        ) {
            val millis = TimeUtil.now()
            val lastViewTime = AdsSettings.getPsiDisplayTimestamp()
            // True when the timestamp is set and less than 60000 ms old; for example, a display
            // 30000 ms ago suppresses the review prompt below.
            val showPsiPromo = !TimeUtil.isUnset(lastViewTime) && millis - lastViewTime < 60 * 1000L
            // The review prompt needs at least 25 sessions on top of the store, rate and
            // free-license conditions.
            if (!YoModel.avoidStoreLinking && PromoState.shouldAskForRate()
                && YoModel.isFree() && GeneralSettings.getActivitySessionCount() >= 25 && !showPsiPromo
            ) {
                startGuide(ReviewGuide(this))
                return
            }
            if (showOceanPromoIfNeeded()) {
                return
            }
            val daylight = info.isDaylight(TimeUtil.now())
            if (!OptionsPreferences.isPhotoLandscapePromoDisabled()) {
                // promo for photo landscapes
                val featureName = "photoLandscape"
                val offerCount = PromoState.getOfferLaunchCount(featureName)
                // An offer count of -1 disables the promo; otherwise it shows once the session
                // count reaches the stored count, and only during daylight at the home location.
                if (offerCount != -1L && GeneralSettings.getActivitySessionCount() >= offerCount && daylight) {
                    startGuide(PhotoLandscapeGuide(this))
                    return
                }
            }
            val remoteConfig = YoModel.remoteConfig
            // A sale window restarts when no date is stored or the last one is over 30 days
            // (2592000000 ms) old; the reset sets the sale count to 0, so any session count passes
            // the check below and the sale guide starts on that same call.
            if (remoteConfig.discountPercent > 0 && YoModel.licenseManager.isFree) {
                val now = TimeUtil.now()
                var last = PromoState.getLastSaleDate()
                if (last == 0L || last + 30L * 24 * 60 * 60 * 1000 < now) {
                    last = now
                    PromoState.setLastSaleDate(last)
                    PromoState.setOfferLaunchCount("sale", 0)
                    PromoState.setOfferLaunchDelta("sale", 4)
                }
                val offerCount = PromoState.getOfferLaunchCount("sale")
                if (offerCount != -1L && GeneralSettings.getActivitySessionCount() >= offerCount) {
                    startGuide(SaleGuide(this))
                    return
                }
            }
            if (AppPromptGuide.shouldShow(app.getActivity())) {
                startGuide(AppPromptGuide(this))
                return
            }
            val context = app.getContext()
            if (SystemPromptGuide.shouldShow(context)) {
                startGuide(SystemPromptGuide(this))
                return
            }
            val featureName = "temperatureNotificationMissing"
            val offerCount = PromoState.getOfferLaunchCount(featureName)
            if (TemperatureNotificationGuide.isNeeded() && offerCount != -1L && GeneralSettings.getActivitySessionCount() >= offerCount) {
                startGuide(TemperatureNotificationGuide(this))
                return
            }
            // Uses the fragment's context, which requireContext throws for if the fragment is not
            // attached.
            val fragmentContext = app.requireContext()
            if (!NotificationCheck.isEnabled(fragmentContext)) {
                val guide = NotificationGuide(this)
                guide.isPriority = true
                startGuide(guide)
                return
            }
            if (ActivityPromptGuide.shouldShow(app.getActivity())) {
                startGuide(ActivityPromptGuide(this))
                return
            }
            // The orientation guide is considered only when the fragment has an orientation
            // controller.
            if (app.getOrientationController() != null) {
                if (OrientationGuide.shouldShow()) {
                    startGuide(OrientationGuide(this))
                    return
                }
            }
            if (OptionsPreferences.getFirstInstallVersionCode() < 1078) {
                if (!PromoState.isOpenAnyLandscapeSeen()) {
                    startGuide(OpenAnyLandscapeGuide(this))
                    return
                }
            }
            // This is the last promo; the method returns after this check whether or not the guide
            // started.
            if (!PromoState.isFeatureSeen("reportWeatherButton")) {
                startGuide(ReportWeatherGuide(this))
            }
            return
        }
        // tutorial at the end
        val guide = TutorialGuide(this)
        startGuide(guide)
    }

    /**
     * Shared with HudGuideListener so the inspector guide is created at most once per controller.
     */
    private var inspectorStarted = false
    private val inspectorGuideListener = InspectorGuideListener()
    /**
     * Runs when the HUD guide finishes; it disposes that guide and then starts either the
     * inspector guide or the follow-up guide, the same order startFirstGuide uses.
     */
    private inner class HudGuideListener : EventListener<Guide> {
        override fun onEvent(event: Guide) {
            // A cancelled HUD guide ends the chain here.
            val isCancelled = event.isCancelled
            event.dispose()
            if (isCancelled) {
                return
            }
            if (!OptionsPreferences.isInspectorGuideComplete() && !UiOptions.Hud.inspector.isVisible) {
                if (inspectorStarted) {
                    ErrorReporting.report(IllegalStateException("Inspector tutorial was already started"))
                    return
                }
                inspectorStarted = true
                val tutorial = InspectorGuide(this@StartupGuideController)
                tutorial.onFinishSignal.add(inspectorGuideListener)
                startGuide(tutorial)
                return
            }
            if (!OptionsPreferences.isFollowUpGuideComplete() && !OptionsPreferences.isFollowUpGuideSkipped()) {
                val guide = FollowUpGuide(this@StartupGuideController)
                startGuide(guide)
            }
        }
    }
    private val hudGuideListener = HudGuideListener()

    /**
     * After a completed location guide, it starts the HUD guide marked as a follow-up and hooks
     * hudGuideListener, so the chain goes on to the inspector and follow-up guides.
     */
    private inner class LocationGuideListener : EventListener<Guide> {
        override fun onEvent(event: Guide) {
            val isCanceled = event.isCancelled
            event.dispose()
            if (isCanceled) {
                return
            }
            // In test mode the chain stops after home location setup, matching startFirstGuide.
            if (AppFlags.isTestMode) return
            if (!OptionsPreferences.isHudGuideComplete()) {
                val hudGuide = HudGuide(this@StartupGuideController)
                hudGuide.isFollowUp = true
                hudGuide.onFinishSignal.add(hudGuideListener)
                startGuide(hudGuide)
            }
        }
    }

    /**
     * Reads the controller's current guide instead of the event argument; if none is current, it
     * only logs, and otherwise it disposes the guide and clears it before possibly starting the
     * follow-up guide.
     */
    private inner class InspectorGuideListener : EventListener<Guide> {
        override fun onEvent(event: Guide) {
            val guide = getCurrentGuide()
            if (guide == null) {
                Logger.log("Inspector tutorial was interrupted")
                return
            }
            val isCancelled = guide.isCancelled
            guide.dispose()
            setCurrentGuide(null)
            if (isCancelled) {
                return
            }
            if (!OptionsPreferences.isFollowUpGuideComplete() && !OptionsPreferences.isFollowUpGuideSkipped()) {
                val guide = FollowUpGuide(this@StartupGuideController)
                startGuide(guide)
            }
        }

    }
}
