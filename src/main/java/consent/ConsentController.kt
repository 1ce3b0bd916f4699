package consent

import app.main.MainFragment
import backend.ConsentSdk

/** The user's consent to personalised ads, as the consent SDK has it on record. */
class ConsentController(val hasConsent: Boolean) {
    // Whether ads may be personalised.
    fun isPersonalizedAllowed() = hasConsent

    // Consent is asked for when none is on record.
    fun isRequired() = !hasConsent

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached to an
     * activity.
     */
    fun requestConsent(fragment: MainFragment) = ConsentSdk.requestConsent(fragment.requireActivity())
}
