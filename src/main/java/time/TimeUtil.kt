package time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Time helpers on GMT milliseconds.
 */
object TimeUtil {
    private var correctionMs = 0L

    /** Takes the user's correction of the device clock. */
    @JvmStatic
    fun configure(config: TimeConfig) {
        // For example, 90 minutes adds 5,400,000 ms to every now().
        correctionMs = config.gmtCorrectionMinutes * 60_000L
    }

    @JvmStatic
    fun now(): Long = System.currentTimeMillis() + correctionMs

    // Stored times: 0 is "unset"; text is UTC to the millisecond.
    private fun storedFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        // UTC, so the stored text does not depend on the device's zone.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * A real time of exactly 0 ms also reads as unset.
     */
    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    /** Null for an unset time, so a put of it writes nothing. */
    @JvmStatic
    fun formatTime(time: Long): String? = if (isUnset(time)) null else storedFormat().format(time)

    /** Null text gives the unset time. */
    @JvmStatic
    fun parseTime(text: String?): Long = if (text == null) 0L else storedFormat().parse(text)!!.time

    /** The time now as local milliseconds in [timeZone] (GMT ms shifted by the zone's offset). */
    @JvmStatic
    fun getLocalTime(timeZone: TimeZone): Long = now().let { it + timeZone.getOffset(it) }
}
