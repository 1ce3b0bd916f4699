package app.tutorial

import android.app.AlertDialog
import app.settings.PromoState
import controller.GuideWindow
import guide.Guide
import localization.Localization
import window.MainWindow
import yo.lib.mp.model.options.GeneralSettings

/** A guide run by the startup guide controller, in its window. */
abstract class HostedGuide(val host: StartupGuideController) : Guide() {
    fun getWin(): GuideWindow = host.getWin()
}

/** A guide in an AlertDialog: its button runs [onOk] and ends the guide; Back cancels it. */
abstract class DialogGuide(host: StartupGuideController, private val title: String, private val message: String) : HostedGuide(host) {
    private var dialog: AlertDialog? = null

    protected open fun buttonText() = "OK"

    protected open fun onOk() {}

    /** The button: [onOk], then the guide ends; a guide that waits for something first overrides this. */
    protected open fun onButton() {
        onOk()
        finish()
    }

    override fun onStart() = show(title, message, buttonText(), ::onButton)

    override fun onCancel() {
        dialog?.takeIf { it.isShowing }?.cancel()
    }

    protected fun show(title: String, message: String, button: String, ok: () -> Unit) {
        dialog = AlertDialog.Builder((getWin() as MainWindow).getActivity())
            .setTitle(Localization.translate(title))
            .setMessage(Localization.translate(message))
            .setPositiveButton(Localization.translate(button)) { _, _ -> ok() }
            .setOnCancelListener { cancel() }
            .show()
    }
}

/** The offer [id] comes again once its launch delta more sessions have passed. */
internal fun offerLater(id: String) =
    PromoState.setOfferLaunchCount(id, GeneralSettings.getActivitySessionCount() + PromoState.getOfferLaunchDelta(id))
