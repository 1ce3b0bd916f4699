/*
 * Checks the sunrise, sunset and day-length texts MomentModelUtil builds from a MomentModel's sun
 * rise/set times: a 12-hour clock for the times, hours:minutes for the length, and "absent" when a
 * time is 0.
 */
package yo.lib.mp.model.location.moment

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MomentModelUtilTest {
    /**
     * Milliseconds since the epoch for day 19000 at hour:minute; at(6, 5) = 19000 * 86_400_000 +
     * 21_600_000 + 300_000.
     */
    private fun at(hour: Int, minute: Int) = 19_000 * 86_400_000L + hour * 3_600_000L + minute * 60_000L

    private fun model(sunrise: Long, sunset: Long) = MomentModel().apply { day.sunRiseSetTime = SunRiseSet(sunrise, sunset) }

    @Test
    fun formatsSunriseSunsetAndDayLength() {
        val model = model(at(6, 5), at(20, 30))
        assertEquals("Sunrise 6:05 AM", MomentModelUtil.formatSunrise(model))
        assertEquals("Sunset 8:30 PM", MomentModelUtil.formatSunset(model))
        assertEquals("Day Length 14:25", MomentModelUtil.formatDayLength(model))
    }

    @Test
    fun absentTimesAndADayPastMidnight() {
        // A sunrise of 0 reads as absent, and so does the day length that depends on it.
        val noSunrise = model(0L, at(20, 30))
        assertEquals("Sunrise absent", MomentModelUtil.formatSunrise(noSunrise))
        assertEquals("Day Length absent", MomentModelUtil.formatDayLength(noSunrise))
        // A sunset earlier than the sunrise counts as the next day: 22:00 to 6:30 gives 8:30.
        assertEquals("Day Length 8:30", MomentModelUtil.formatDayLength(model(at(22, 0), at(6, 30))))
    }
}
