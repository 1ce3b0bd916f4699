package yo.lib.mp.model.location.moment

/** The moment shown for a location, with its day. */
class MomentModel {
    /**
     * One day object for the model's life. Its fields are changed in place.
     */
    val day = MomentDay()
}

class MomentDay {
    /** Null until the sun's times for the day are known. */
    var sunRiseSetTime: SunRiseSet? = null

    /** The day shown (GMT ms); 0 while unset. */
    var date = 0L
}

/** Sunrise and sunset as local-time milliseconds; 0 when the sun doesn't rise or set. */
class SunRiseSet(val sunrise: Long, val sunset: Long)
