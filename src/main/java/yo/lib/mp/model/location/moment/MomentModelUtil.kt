/*
 * Builds localized one-line labels for a moment's sunrise, sunset and day length, all read from
 * momentModel.day.sunRiseSetTime. A null sunRiseSetTime makes checkNotNull throw
 * IllegalStateException, and a missing time shows as the lowercased "Absent" translation after the
 * label.
 */
package yo.lib.mp.model.location.moment

import localization.Localization
import time.DurationFormat
import time.TimeFields
import time.TimeFormat
import time.TimeFormatSettings
import time.TimeUtil

object MomentModelUtil {
  @JvmStatic
  fun formatSunrise(momentModel: MomentModel): String {
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val time = sunriseSetTime.sunrise
    // A stored time of 0 counts as absent; any other value is formatted in the current locale.
    val result = if (time != 0L) TimeFormat.formatTime(TimeFormatSettings.getLocale(), time, false,true,false) else Localization.translate("Absent").lowercase()
    return Localization.translate("Sunrise") + " " + result
  }

  @JvmStatic
  fun formatSunset(momentModel: MomentModel): String {
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val time = sunriseSetTime.sunset
    // Same zero-means-absent rule as sunrise.
    val result = if (time != 0L) TimeFormat.formatTime(TimeFormatSettings.getLocale(), time, false, true, false) else Localization.translate("Absent").lowercase()
    return Localization.translate("Sunset") + " " + result
  }

  @JvmStatic
  fun formatDayLength(momentModel: MomentModel): String {
    val label = Localization.translate("Day Length")
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val sunrise = sunriseSetTime.sunrise
    val sunset = sunriseSetTime.sunset
    val result: String
    // This check uses TimeUtil.isUnset rather than comparing against 0 as the other two methods
    // do.
    if (TimeUtil.isUnset(sunrise) || TimeUtil.isUnset(sunset)) {
      result = Localization.translate("Absent").lowercase()
    } else {
      // Only hours and minutes count, so seconds are dropped; sunrise 06:30 gives 390, sunset
      // 20:15 gives 1215, and (1215 - 390) / 60 is 13.75 hours.
      var sunriseMinutes = TimeFields.getHour(sunrise) * 60f + TimeFields.getMinute(sunrise)
      var dayLength = TimeFields.getHour(sunset) * 60f + TimeFields.getMinute(sunset)
      // Minutes of the day wrap at 1440, so a sunset past midnight still yields a positive length in hours
      dayLength = (dayLength - sunriseMinutes).mod(1440f) / 60
      result = DurationFormat.formatHours(dayLength)
    }
    return "$label $result"
  }
}
