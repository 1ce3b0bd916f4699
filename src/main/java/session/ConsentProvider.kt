package session

import consent.ConsentController

/** Gives the ads the user's consent. */
class ConsentProvider(val consentController: ConsentController)
