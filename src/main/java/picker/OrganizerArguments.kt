package picker

import params.ArgsMap

/** What the landscape organizer is opened with: the landscape to show selected. */
class OrganizerArguments(val selectedLandscapeId: String?) {
    companion object {
        const val SELECTED_LANDSCAPE_ID = "selectedLandscapeId"

        /**
         * A value under the key that is not a String throws ClassCastException.
         */
        fun fromMap(args: ArgsMap) = OrganizerArguments(args.get(SELECTED_LANDSCAPE_ID) as String?)
    }
}
