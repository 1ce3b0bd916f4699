package app.main

import android.app.AlertDialog
import app.settings.PromoState
import localization.Localization

/** The rate-us dialog: Rate opens the app's store page; once shown, it is not asked again for a year. */
class FiveStarDialogController(private val fragment: MainFragment) {
    fun show() {
        AlertDialog.Builder(fragment.requireActivity())
            .setTitle(Localization.translate("Do you like the app?"))
            .setMessage(Localization.translate("Please rate it with five stars."))
            .setPositiveButton(Localization.translate("Rate")) { _, _ -> fragment.openRateInStore() }
            .setNegativeButton(Localization.translate("Later"), null)
            .show()
        PromoState.markRateSeen()
    }
}
