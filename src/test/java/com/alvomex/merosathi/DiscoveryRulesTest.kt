/*
 * Checks, under Robolectric, the filter rules behind discovery: which users the Home query returns
 * for each sex and country setting, inclusive age bounds and calendar-year ages, the geohash box
 * and mile radius around a location, when Home runs a location search, and when a FilterStatus
 * snapshot reports a change. Each setting is written straight to SharedPreferences through
 * setting(), and the code under test reads it back from there, so a test can flip one setting
 * between two checks. setUp resets shared state and puts QueryHelper at rId 5 in ascending order
 * before each test.
 */
package com.alvomex.merosathi

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.filters.FilterStatus
import com.alvomex.merosathi.ui.filters.GeoFirestoreQueryManager
import com.alvomex.merosathi.ui.filters.LocationUser
import com.alvomex.merosathi.ui.home.HomeFragment
import com.fonfon.kgeohash.GeoHash
import com.google.firebase.firestore.Query
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.Constants
import java.util.Calendar

/** The rules the discovery jobs rest on: filter settings, the query they pick, ages, the location box. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryRulesTest {

    /**
     * Current calendar year, used to build birth dates a fixed number of years back; the dates are
     * written month/day/year.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @Before
    fun setUp() {
        TestSupport.reset()
        // Every test starts in rId bucket 5 with ascending order; as the first test shows, the
        // male and unfiltered Home queries return only users with rId 5.
        QueryHelper.rId = 5
        QueryHelper.direction = Query.Direction.ASCENDING
        QueryHelper.setWatchedRidList()
    }

    /** Stores a filter setting as the Filters screen and the registration form do: one file per key. */
    private fun setting(key: String, value: Any) {
        // Each key gets its own preferences file, named after the key and opened in mode 0; a
        // value that is neither Boolean nor Int is cast to String, so any other type throws
        // ClassCastException.
        val editor = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(key, 0).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value as String)
        }
        // commit writes synchronously, so the next query or FilterStatus built in the same test
        // already reads the new value.
        editor.commit()
    }

    private fun sex(male: Boolean, female: Boolean) {
        setting(Constants.HSMaleFilterUserDefault, male)
        setting(Constants.HSFemaleFilterUserDefault, female)
    }

    private fun homeQueryIds(): List<String> {
        // setQuery rebuilds the query from the preferences as they stand now, so it is called
        // again after every setting change.
        QueryHelper.setQuery()
        val task = QueryHelper.query!!.get()
        // The Task result is read only after idling, because reading the result of an unfinished
        // Task throws.
        TestSupport.idle()
        // Ids come back in query order; callers compare them as a list where order matters and as
        // a set where it does not.
        return task.result!!.documents.map { it.id }
    }

    private fun user(dob: String) = MSUser().apply { dateOfBirth = dob }

    @Test
    fun eachFilterStatePicksItsHomeQuery() {
        TestSupport.seedUser("m5np", "firstName" to "Anil", "sex" to "Male", "rId" to 5, "country" to "Nepal")
        TestSupport.seedUser("m5in", "firstName" to "Zubin", "sex" to "Male", "rId" to 5, "country" to "India")
        TestSupport.seedUser("m6np", "sex" to "Male", "rId" to 6, "country" to "Nepal")
        TestSupport.seedUser("f7np", "sex" to "Female", "rId" to 7, "country" to "Nepal")
        TestSupport.seedUser("f3in", "sex" to "Female", "rId" to 3, "country" to "India")

        // With neither sex stored, only the rId 5 users come back, and Anil sorts before Zubin in
        // ascending order.
        assertEquals(listOf("m5np", "m5in"), homeQueryIds())            // all: rId bucket by first name
        QueryHelper.direction = Query.Direction.DESCENDING
        // Descending order reverses the same two users.
        assertEquals(listOf("m5in", "m5np"), homeQueryIds())
        sex(male = true, female = false)
        assertEquals(setOf("m5np", "m5in"), homeQueryIds().toSet())     // male: rId bucket
        sex(male = false, female = true)
        // Female-only ignores the rId bucket, so f7np (rId 7) and f3in (rId 3) both appear.
        assertEquals(setOf("f7np", "f3in"), homeQueryIds().toSet())     // female: no bucket

        setting(Constants.HSCountryBoolUserDefault, true)
        setting(Constants.HSCountryNameUserDefault, "Not Set")          // switch on, no country: as without
        assertEquals(setOf("f7np", "f3in"), homeQueryIds().toSet())
        // With no country in effect, the test expects 21 entries in notWatchedRidList; once a
        // country applies, it expects none.
        assertEquals(21, QueryHelper.notWatchedRidList.size)
        setting(Constants.HSCountryNameUserDefault, "Nepal")
        assertEquals(listOf("f7np"), homeQueryIds())
        assertTrue(QueryHelper.notWatchedRidList.isEmpty())
        sex(male = true, female = false)
        // With a country set, the male query also drops the bucket: m6np (rId 6) joins m5np, and
        // the Indian m5in is left out.
        assertEquals(setOf("m5np", "m6np"), homeQueryIds().toSet())
        sex(male = false, female = false)
        // With both sexes off and a country set, every Nepal user comes back regardless of sex or
        // rId.
        assertEquals(setOf("m5np", "m6np", "f7np"), homeQueryIds().toSet())
        setting(Constants.HSCountryBoolUserDefault, false)              // a stored country only counts with its switch
        // This is the unfiltered case from the first check again: bucket 5 only, users from both
        // countries.
        assertEquals(setOf("m5np", "m5in"), homeQueryIds().toSet())
    }

    @Test
    fun ageFilterBoundsAreInclusiveAndAgeCountsCalendarYears() {
        setting(Constants.HSMinAgeFilterUserDefault, 25)
        setting(Constants.HSMaxAgeFilterUserDefault, 45)
        // A new FilterStatus is installed after the bounds are stored, so the age check reads 25
        // and 45.
        QueryHelper.currentFilterStatus = FilterStatus()
        // Both bounds are inclusive: 24 and 46 fail, while 25 and 45 pass.
        assertFalse(QueryHelper.isAgeBetweenAgeFilter(24))
        assertTrue(QueryHelper.isAgeBetweenAgeFilter(25))
        assertTrue(QueryHelper.isAgeBetweenAgeFilter(45))
        assertFalse(QueryHelper.isAgeBetweenAgeFilter(46))

        // Age is the current year minus the birth year, so 1 January and 31 December of the same
        // year both give 30.
        assertEquals(30, user("01/01/${year - 30}").getAgeFromDOB())
        assertEquals(30, user("12/31/${year - 30}").getAgeFromDOB())   // birthday still ahead this year
        // An empty date of birth gives 0.
        assertEquals(0, user("").getAgeFromDOB())
        assertEquals(79, user("06/15/${year - 79}").getAgeFromDOB())
        // A birth 79 years back still gives 79, but one 80 years back gives 0, and so does a birth
        // in the current year.
        assertEquals(0, user("06/15/${year - 80}").getAgeFromDOB())
        assertEquals(0, user("06/15/$year").getAgeFromDOB())
    }

    @Test
    fun locationBoxRadiusAndWhenTheLocationSearchRuns() {
        val gs = GeoFirestoreQueryManager()
        // Radius 10 offsets latitude by 10 × 0.0144927536231884 ≈ 0.145 and longitude by 10 ×
        // 0.0181818181818182 ≈ 0.182. The box therefore runs from about (27.555, 85.118) to
        // (27.845, 85.482), and each corner is hashed at precision 10.
        gs.getLowerUpperLocations(LocationUser(27.7, 85.3), 10.0)
        assertEquals(GeoHash(27.7 - 10 * 0.0144927536231884, 85.3 - 10 * 0.0181818181818182, 10).toString(), gs.lowerLocationGeoHash)
        assertEquals(GeoHash(27.7 + 10 * 0.0144927536231884, 85.3 + 10 * 0.0181818181818182, 10).toString(), gs.upperLocationGeoHash)
        // A point inside the box hashes to a string that falls lexically between the two corner
        // hashes.
        assertTrue(GeoHash(27.75, 85.35, 10).toString() in gs.lowerLocationGeoHash..gs.upperLocationGeoHash)

        gs.currentLat = 27.7; gs.currentLong = 85.3; gs.currRadius = 10.0
        // The distance check takes the three fields set just above as its centre and radius: a
        // point 9/69 of a degree north passes, and one 11/69 north fails.
        assertTrue(gs.locationDistanceSatisfied(LocationUser(27.7 + 9 / 69.0, 85.3)))   // about 9 miles
        assertFalse(gs.locationDistanceSatisfied(LocationUser(27.7 + 11 / 69.0, 85.3))) // about 11 miles
        // "f" maps to FemaleOnly, and an unmapped string such as "o" falls back to AllTypes.
        assertEquals(com.alvomex.merosathi.model.SexFilterType.FemaleOnly, gs.getSexFilterWithString("f"))
        assertEquals(com.alvomex.merosathi.model.SexFilterType.AllTypes, gs.getSexFilterWithString("o"))

        val home = HomeFragment()
        // A location search needs the user's coordinates, the location switch and a stored radius
        // under 1000; the steps below take each of these away in turn.
        Shared.currentUser.latitude = 27.7; Shared.currentUser.longitude = 85.3
        setting(Constants.HSLocationBoolUserDefault, true)
        assertFalse(home.checkIfLocationSearchNeeded())                  // radius never set: 1000 = "1k+"
        setting(Constants.HSLocationRadiusUserDefault, 500)
        assertTrue(home.checkIfLocationSearchNeeded())
        setting(Constants.HSLocationRadiusUserDefault, 1000)
        assertFalse(home.checkIfLocationSearchNeeded())
        setting(Constants.HSLocationRadiusUserDefault, 999)
        assertTrue(home.checkIfLocationSearchNeeded())
        // Coordinates of 0.0, 0.0 count as having no location.
        Shared.currentUser.latitude = 0.0; Shared.currentUser.longitude = 0.0
        assertFalse(home.checkIfLocationSearchNeeded())
        Shared.currentUser.latitude = 27.7
        setting(Constants.HSLocationBoolUserDefault, false)
        assertFalse(home.checkIfLocationSearchNeeded())
    }

    @Test
    fun filterStatusDidChangeSeesWhatCounts() {
        // FilterStatus captures the settings when it is built, and didChange compares that
        // snapshot with the current preferences; with nothing stored in between, it reports no
        // change.
        var before = FilterStatus()
        assertFalse(before.didChange())
        sex(male = false, female = true)
        assertTrue(before.didChange())

        before = FilterStatus()
        setting(Constants.HSLocationRadiusUserDefault, 300)              // radius with location off: no change
        setting(Constants.HSCountryNameUserDefault, "India")             // country with its switch off: no change
        assertFalse(before.didChange())
        setting(Constants.HSMaxAgeFilterUserDefault, 60)
        assertTrue(before.didChange())

        // Once the location switch is on, a change of radius counts.
        setting(Constants.HSLocationBoolUserDefault, true)
        before = FilterStatus()
        setting(Constants.HSLocationRadiusUserDefault, 350)
        assertTrue(before.didChange())

        setting(Constants.HSLocationBoolUserDefault, false)
        setting(Constants.HSCountryBoolUserDefault, true)
        // With the country switch on, a new country name is a change, and turning the switch off
        // afterwards is a change too.
        before = FilterStatus()
        setting(Constants.HSCountryNameUserDefault, "Nepal")
        assertTrue(before.didChange())
        before = FilterStatus()
        setting(Constants.HSCountryBoolUserDefault, false)
        assertTrue(before.didChange())
    }
}
