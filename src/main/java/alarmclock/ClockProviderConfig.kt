package alarmclock

/** Where the alarm clock's content provider is. */
object ClockProviderConfig {
    @JvmStatic
    var authority: String? = null
}
