package time

import java.text.DateFormat
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * floorMod keeps the hour and minute in range for times before zero, so -1 ms gives 23:59.
 */
private const val HOUR_MS = 3_600_000L
private const val MINUTE_MS = 60_000L

/** Clock fields of local-time milliseconds. */
object TimeFields {
    /** Hour of the day. */
    fun getHour(time: Long): Int = (Math.floorMod(time, 24 * HOUR_MS) / HOUR_MS).toInt()

    /** Minute of the hour. */
    fun getMinute(time: Long): Int = (Math.floorMod(time, HOUR_MS) / MINUTE_MS).toInt()
}

/** Durations as text. */
object DurationFormat {
    /** [hours] as "h:mm". */
    fun formatHours(hours: Float): String {
        // Rounds to whole minutes first, so 1.999 hours is 119.94 minutes, which rounds to 120 and
        // gives "2:00".
        val minutes = Math.round(hours * 60)
        return "${minutes / 60}:" + (minutes % 60).toString().padStart(2, '0')
    }
}

/** Clock times as text. */
object TimeFormat {
    /** [time] (local ms) as clock text in the 12- or 24-hour style of [locale]. */
    fun formatTime(locale: Locale, time: Long, seconds: Boolean, amPm: Boolean, padHour: Boolean): String {
        val pattern = (DateFormat.getTimeInstance(DateFormat.SHORT, locale) as? SimpleDateFormat)?.toPattern() ?: "H:mm"
        // The locale's short pattern decides the style: an H or k in it means 24-hour, otherwise
        // 12-hour.
        val is24 = 'H' in pattern || 'k' in pattern
        val hour = TimeFields.getHour(time)
        // Maps 0 to 12 and 13 to 1, since (0 + 11) % 12 + 1 = 12.
        val shownHour = (if (is24) hour else (hour + 11) % 12 + 1).toString()
        var text = (if (padHour) shownHour.padStart(2, '0') else shownHour) + ":" + TimeFields.getMinute(time).toString().padStart(2, '0')
        if (seconds) text += ":" + (Math.floorMod(time, MINUTE_MS) / 1000).toString().padStart(2, '0')
        // In amPmStrings, index 0 is AM and index 1 is PM.
        if (amPm && !is24) text += " " + DateFormatSymbols.getInstance(locale).amPmStrings[if (hour < 12) 0 else 1]
        return text
    }
}

/** Time-format settings. */
object TimeFormatSettings {
    /** The locale whose clock style times are shown in. */
    fun getLocale(): Locale = Locale.getDefault()
}
