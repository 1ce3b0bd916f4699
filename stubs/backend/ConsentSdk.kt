package backend

/** Stand-in for the ad consent SDK (not served on these machines): no consent is on record. */
object ConsentSdk {
    fun hasConsent() = false
}
