package time

/** The time settings: minutes added to the device clock's GMT. */
class TimeConfig(val gmtCorrectionMinutes: Int)
