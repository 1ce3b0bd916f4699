package yo.lib.mp.model.location.moment

import localization.Localization
import j7.f_2
import j7.h_2
import j7.l_2
import j7.m_2

object MomentModelUtil {
  @JvmStatic
  fun formatSunrise(momentModel: MomentModel): String {
    // Throws IllegalStateException when the day has no sunRiseSetTime, so callers must only format
    // days that carry one.
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val time = sunriseSetTime.c()
    // A time of zero is treated as no sunrise and is shown as the lowercased "Absent" text instead
    // of a clock time.
    val result = if (time != 0L) l_2.f(m_2.b(), time, false,true,false) else Localization.translate("Absent").lowercase()
    return Localization.translate("Sunrise") + " " + result
  }

  @JvmStatic
  fun formatSunset(momentModel: MomentModel): String {
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val time = sunriseSetTime.f()
    val result = if (time != 0L) l_2.f(m_2.b(), time, false, true, false) else Localization.translate("Absent").lowercase()
    return Localization.translate("Sunset") + " " + result
  }

  @JvmStatic
  fun formatDayLength(momentModel: MomentModel): String {
    val label = Localization.translate("Day Length")
    val sunriseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
    val sunrise = sunriseSetTime.c()
    val sunset = sunriseSetTime.f()
    val result: String
    // If either end is missing there is no length to compute, so the whole value becomes "Absent".
    if (time.TimeUtil.isUnset(sunrise) || time.TimeUtil.isUnset(sunset)) {
      result = Localization.translate("Absent").lowercase()
    } else {
      var minutesFromSunrise = (f_2.t(sunrise) * 60f + f_2.x(sunrise)).toFloat()
      var dayLengthDegrees = (f_2.t(sunset) * 60f + f_2.x(sunset)).toFloat()
      // Minutes of the day wrap at 1440, so a sunset past midnight still yields a positive length in hours
      dayLengthDegrees = (dayLengthDegrees - minutesFromSunrise).mod(1440f) / 60
      result = h_2.e(dayLengthDegrees)
    }
    return "$label $result"
  }
}
