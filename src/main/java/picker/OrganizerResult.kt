package picker

import android.app.Activity
import android.content.Intent
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * What the landscape organizer hands back: the landscape chosen, whether it was modified or
 * unlocked there, and whether a choice on the main geo location goes to the geo location.
 */
class OrganizerResult(
    val selectedLandscapeId: String?,
    val landscapeModified: Boolean = false,
    val landscapeUnlocked: Boolean = false,
    val selectToGeoLocation: Boolean = true,
) {
    /**
     * The code is always OK, even when no landscape is selected.
     */
    val resultCode = Activity.RESULT_OK

    /** The landscape to show at once (with result code 14); the organizer has none to give. */
    val landscapeInfo: LandscapeInfo? = null

    /** A modified landscape is reloaded, and an unlocked one changes the organizer's list: then it is built anew. */
    val reloadPending get() = landscapeModified
    val needsRefresh get() = landscapeUnlocked

    /**
     * The id goes under the key that OrganizerArguments.fromMap reads, and each flag goes under
     * its own extras key.
     */
    fun putExtras(intent: Intent) {
        intent.putExtra(OrganizerArguments.SELECTED_LANDSCAPE_ID, selectedLandscapeId)
        intent.putExtra("extra_landscape_modified", landscapeModified)
        intent.putExtra("extra_landscape_unlocked", landscapeUnlocked)
        intent.putExtra("extra_select_to_geo_location", selectToGeoLocation)
    }
}
