/*
 * Shows a one-off feature announcement dialog as a step in the hosted guide lifecycle. When the
 * guide starts, buildDialog inflates a layout, fills it from the public title, summary, caption,
 * button text and image fields, and shows it, so those fields must be set before the guide starts.
 * The button and the image both call onOk and then dismiss. Dismissal and cancellation go to
 * overridable hooks, and onCancel tears the dialog down. The show time is recorded so that
 * isDisplayedLongEnough can report whether more than 2000 ms have passed.
 */
package app.tutorial

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import device.DeviceInfo
import localization.Localization
import time.TimeUtil
import window.MainWindow
import yo.app.R

/**
 * Builds the dialog that displays new feature to the user.
 */
open class FeatureGuide(host: StartupGuideController) : HostedGuide(host) {
    var title: String? = null
    var summary: String? = null
    var imageResId = 0
    var caption = Localization.translate("New")
    var buttonText = Localization.translate("Try")
    /**
     * Set only by buildDialog, so it stays null until the guide has started.
     */
    private var dialog: Dialog? = null
    /**
     * If the guide is cancelled before buildDialog ran, dialog is null and only the superclass
     * cancel happens; the show listener is cleared before cancel() so a pending show callback
     * cannot fire on a dialog that is being torn down.
     */
    protected override fun onCancel() {
        super.onCancel()
        val dialog = dialog
        if (dialog != null) {
            dialog.setOnShowListener(null)
            if (dialog.isShowing) {
                dialog.cancel()
            }
        }
    }

    protected override fun onStart() {
        buildDialog()
    }

    /**
     * Both the OK button and the image route through here, so overriding onOk covers both tap
     * targets.
     */
    private fun onOkClicked() {
        onOk()
    }

    private fun onDismissed() {
        onDismissedAction()
    }

    open fun onOk() {}
    protected open fun onDismissedAction() {}
    protected open fun onCancelled() {}
    /**
     * Layout-wide views are looked up once here, and the window is cast to MainWindow three times,
     * so this only works when the host window is a MainWindow.
     */
    private fun buildDialog() {
        val activity: Activity = (getWin() as MainWindow).getActivity()
        val builder = AlertDialog.Builder(activity)
        val li = LayoutInflater.from(activity)

        @SuppressLint("InflateParams") val view =
            li.inflate(R.layout.new_feature_dialog_layout, null)
        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.text = title
        val summaryTextView = view.findViewById<TextView>(R.id.summary)
        summaryTextView.text = summary
        // Only null hides the summary; an empty string still leaves an empty visible view.
        summaryTextView.visibility = if (summary != null) View.VISIBLE else View.GONE
        val captionTextView = view.findViewById<TextView>(R.id.caption_text)
        captionTextView.visibility = View.VISIBLE
        captionTextView.text = caption
        // Cancelable means back or an outside tap cancels; Android then fires the cancel listener
        // followed by the dismiss listener, so onCancelled runs before onDismissedAction.
        builder.setView(view)
            .setCancelable(true)
        val dialog = builder.create()
        val okButton = view.findViewById<Button>(R.id.ok_button)
        okButton.text = buttonText
        // onOk runs before dismiss(), so after an OK tap onDismissedAction is called after onOk,
        // never before it.
        okButton.setOnClickListener {
            onOkClicked()
            dialog.dismiss()
        }
        val iv = view.findViewById<ImageView>(R.id.image)
        iv.setImageDrawable(ResourcesCompat.getDrawable(((getWin() as MainWindow).getFragment().getResources()), imageResId, null))
        val isPortrait = (getWin() as MainWindow).getFragment().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // the image is hidden outside portrait orientation on small screens
        iv.visibility =
            if (!isPortrait && DeviceInfo.isSmallScreen()) View.GONE else View.VISIBLE
        iv.setOnClickListener {
            onOkClicked()
            dialog.dismiss()
        }
        dialog.setOnCancelListener { onCancelled() }
        dialog.setOnDismissListener { onDismissed() }
        this.dialog = dialog
        // Stamped just before show(); for example, shown at 10000 and checked at 11500 gives 1500,
        // which is not above 2000, so the check is false.
        shownAtMillis = TimeUtil.now()
        dialog.show()
    }

    private var shownAtMillis: Long = 0
    fun isDisplayedLongEnough(): Boolean {
        // Strictly greater, so exactly 2000 ms still counts as too short.
        return TimeUtil.now() - shownAtMillis > 2000
    }
}
