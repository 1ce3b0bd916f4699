package consent

/** The user's consent to personalised ads, as the consent SDK has it on record. */
class ConsentController(val hasConsent: Boolean) {
    // Landscape organizer (issue 5): whether ads may be personalised.
    fun isPersonalizedAllowed() = hasConsent
}
