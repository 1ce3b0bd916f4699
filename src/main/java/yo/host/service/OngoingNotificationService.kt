package yo.host.service

/** The ongoing notification service, on in beta builds. */
object OngoingNotificationService {
    /**
     * Java reads and writes this as a static field; it is off until set.
     */
    @JvmField
    var enabled = false
}
