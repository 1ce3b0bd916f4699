package session

import backend.ConsentSdk
import consent.ConsentController

/** Makes the ads' consent provider from the consent SDK's record. */
class SessionFactory {
    /**
     * Consent is read when create is called, and later changes need another create.
     */
    fun create() = ConsentProvider(ConsentController(ConsentSdk.hasConsent()))
}
