/*
 * Checks that MSUser.zodiac reads the sign from a month/day/year dateOfBirth string, whether the
 * string is set directly or written by DatePickerFragment.onDateSet, which also fills the
 * EditText. The first test walks every boundary between signs and a set of malformed dates. The
 * second builds real widgets under Robolectric so the picker can run end to end.
 */
package com.alvomex.merosathi

import android.widget.DatePicker
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.DatePickerFragment
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Zodiac
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The sign MSUser.zodiac derives from dateOfBirth, as the date picker writes it. */
@RunWith(RobolectricTestRunner::class)
class ZodiacRulesTest {

    /**
     * Builds a fresh MSUser per date, so no earlier sign carries over, and compares the sign's
     * lowercase title.
     */
    private fun signOf(dob: String) = MSUser().apply { dateOfBirth = dob }.zodiac.title

    @Test
    fun eachSignStartsAndEndsOnItsCuspAndBadDatesHaveNone() {
        // The last day of each sign and the first day of the next one.
        val cusps = listOf(
            "1/20" to "capricorn", "1/21" to "aquarius", "2/19" to "aquarius", "2/20" to "pisces",
            "3/20" to "pisces", "3/21" to "aries", "4/20" to "aries", "4/21" to "taurus",
            "5/21" to "taurus", "5/22" to "gemini", "6/21" to "gemini", "6/22" to "cancer",
            "7/22" to "cancer", "7/23" to "leo", "8/22" to "leo", "8/23" to "virgo",
            "9/23" to "virgo", "9/24" to "libra", "10/23" to "libra", "10/24" to "scorpio",
            "11/22" to "scorpio", "11/23" to "sagittarius", "12/21" to "sagittarius", "12/22" to "capricorn")
        // The date itself is the assertion message, so a failure names the cusp; 1995 is not a
        // leap year.
        for ((day, sign) in cusps) assertEquals(day, sign, signOf("$day/1995"))
        // A zero-padded month and day parse the same as the unpadded form the picker writes.
        assertEquals(Zodiac.aries, MSUser().apply { dateOfBirth = "03/25/1990" }.zodiac)
        // Numbering runs from 1 for aries to 12 for pisces.
        assertEquals(1, Zodiac.aries.number)
        assertEquals(12, Zodiac.pisces.number)

        // An empty string, a day past the month's end, months 13 and 0, a missing part and
        // non-digits must each give Zodiac.none rather than throw.
        for (bad in listOf("", "2/30/1995", "13/5/1995", "0/5/1995", "5/1995", "ab/cd/1995"))
            assertEquals(bad, Zodiac.none, MSUser().apply { dateOfBirth = bad }.zodiac)
    }

    @Test
    fun theDatePickerWritesADateWhoseSignMatchesThePickedDay() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val user = MSUser()
        val field = EditText(context)
        val picker = DatePickerFragment(context, field, user)
        // DatePicker months are zero-based: March 25 and January 5.
        picker.onDateSet(DatePicker(context), 1990, Calendar.MARCH, 25)
        // The month is written one-based and unpadded: Calendar.MARCH (2) appears as 3.
        assertEquals("3/25/1990", field.text.toString())
        assertEquals("aries", user.zodiac.title)
        // January 5 falls before the 1/20 cusp, so the sign is capricorn, the same as late
        // December.
        picker.onDateSet(DatePicker(context), 2004, Calendar.JANUARY, 5)
        assertEquals("capricorn", user.zodiac.title)
    }
}
