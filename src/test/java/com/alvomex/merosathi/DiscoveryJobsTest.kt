/*
 * Robolectric tests that drive the Home screen (MainActivity) and the screens it opens the way a
 * user would, through clicks, flings, swipes, picker turns and back presses, then check the grid
 * cells, dialogs, badges and stored data. Each test first seeds users, location documents or
 * notifications through TestSupport and Firestore, then calls launch(), because Home reads that
 * data as it starts. launch() keeps the activity controller in `home` so that openFilters and
 * leaveFilters can pause and resume Home around FiltersActivity. Loading happens off the main
 * thread, so results are awaited with waitUntil, which advances the main looper while real time
 * passes. setUp clears the static state in Shared, QueryHelper and SharedNotifsUsers so no test
 * sees another's data.
 */
package com.alvomex.merosathi

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.filters.FilterStatus
import com.alvomex.merosathi.ui.filters.FiltersActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.fonfon.kgeohash.GeoHash
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import com.ybs.countrypicker.CountryPicker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import standin.servers.HoroscopeStandInServer
import java.time.Duration
import java.util.Calendar

/** J07-J10, J41, J42, J45-J47: started from Home as the user starts them. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryJobsTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own horoscope server.
     */
    private lateinit var horoscope: HoroscopeStandInServer
    /**
     * Read once per test instance; dob subtracts ages from it, so seeded ages hold whatever the
     * current year is.
     */
    private val year = Calendar.getInstance().get(Calendar.YEAR)

    @Before
    fun setUp() {
        TestSupport.reset()
        horoscope = HoroscopeStandInServer.start()
        // These objects hold static state that outlives any activity; resetting them keeps a
        // previous test's snowfall view, notifications or filter choices from leaking into this
        // one.
        Shared.homeSnowfallView = null
        SharedNotifsUsers.notifsList.clear()
        QueryHelper.currentFilterStatus = FilterStatus()
        QueryHelper.filterDidChange = false
    }

    @After
    fun tearDown() {
        TestSupport.closeAll()
        horoscope.stop()
    }

    /**
     * Builds a month/day/year string; dob(28) gives "06/15/" followed by the current year minus
     * 28.
     */
    private fun dob(age: Int) = "06/15/${year - age}"

    /**
     * Polls cond, each round moving the main looper 20 ms of virtual time and then sleeping 50 ms
     * of real time so that background work can post its results. Returns true as soon as cond
     * holds; once ms of real time has passed it returns one last check. Called with { false } it
     * works as a fixed pause: waitUntil(1000) { false } idles for about a second and returns
     * false.
     */
    private fun waitUntil(ms: Long = 5000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return true
            Thread.sleep(50)
        }
        return cond()
    }

    private fun signIn(vararg fields: Pair<String, Any>): String {
        // nanoTime makes every sign-up address unique, so repeated sign-ups in one run never
        // collide.
        val me = TestSupport.signUp("me${System.nanoTime()}@mail.example")
        // The signed-in user gets rId 99, the same value the tests give users that must stay
        // outside the rId buckets 0..20; extra fields from the caller are passed after the
        // defaults.
        TestSupport.seedUser(me, "firstName" to "Mia", "rId" to 99, *fields)
        return me
    }

    private fun grid(main: MainActivity) = main.findViewById<RecyclerView>(R.id.home_recyler_view)

    /**
     * Reads only the children the RecyclerView has actually laid out, not the adapter's items, so
     * these are the cells on screen.
     */
    private fun cells(main: MainActivity): List<String> {
        val rv = grid(main)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.user_cell_detail).text.toString() }
    }

    /**
     * Collects text from the whole subtree depth first; buttons and edit fields count too, since
     * they are TextViews.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes started intents off the shadow activity's queue until one targets cls, throwing away
     * any others in between, and fails with AssertionError once the queue is empty.
     */
    private fun <T> started(activity: android.app.Activity, cls: Class<T>): android.content.Intent {
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: throw AssertionError("${cls.simpleName} not started")
            if (next.component?.className == cls.name) return next
        }
    }

    /**
     * Set by launch; a second launch replaces it, and the filter helpers and lifecycle calls
     * always act on the latest Home.
     */
    private lateinit var home: ActivityController<MainActivity>

    private fun launch(): MainActivity {
        home = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java)).setup()
        TestSupport.idle()
        return home.get()
    }

    /**
     * Home is paused as it would be when another screen covers it, and FiltersActivity is built
     * from the intent Home really fired, so its extras come along.
     */
    private fun openFilters(main: MainActivity): FiltersActivity {
        main.findViewById<View>(R.id.filter_button).performClick()
        home.pause()
        val filters = Robolectric.buildActivity(FiltersActivity::class.java, started(main, FiltersActivity::class.java)).setup().get()
        TestSupport.idle()
        return filters
    }

    private fun row(filters: FiltersActivity, position: Int): View {
        val list = filters.findViewById<ListView>(R.id.filtersListView)
        // An unmeasured ListView has no children, so the list is measured and laid out by hand;
        // the tall height lets every row these tests use, up to position 9, exist at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // Children are indexed by visible slot, hence the position minus firstVisiblePosition.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun switchOf(filters: FiltersActivity, position: Int) = row(filters, position).findViewById<Switch>(R.id.filter_switch)

    /** Women only, within the location filter's smallest distance. */
    private fun searchNearbyWomen(main: MainActivity) {
        val filters = openFilters(main)
        // Row 2's switch is the one these tests turn on for a women-only search; row 9 holds the
        // location controls.
        switchOf(filters, 2).performClick()
        val location = row(filters, 9)
        location.findViewById<Switch>(R.id.filter_switch).performClick()
        val seekBar = location.findViewById<SeekBar>(R.id.distance_location_seekbar)
        seekBar.progress = 0
        // Setting progress alone does not call onStopTrackingTouch, so the release handler is
        // called by hand, as a finger lifting off the bar would.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        leaveFilters(filters)
    }

    /**
     * The back press closes the filters, and resuming Home lets it react to the changed settings.
     */
    private fun leaveFilters(filters: FiltersActivity) {
        filters.onBackPressed()
        home.resume()
        TestSupport.idle()
    }

    /**
     * Writes a location document with a 10-character geohash in g, the sex letter in s and [lat,
     * long] in l, the same shape the location update test reads back. Idling lets the write land
     * before Home launches.
     */
    private fun seedLocation(uid: String, lat: Double, long: Double, s: String) {
        FirebaseFirestore.getInstance().collection("locations").document(uid)
            .set(hashMapOf("g" to GeoHash(lat, long, 10).toString(), "s" to s, "l" to mutableListOf(lat, long)))
        TestSupport.idle()
    }

    @Test
    fun homeGridShowsTheFilteredUsersMergesFemalesAndOpensAProfile() {
        // The signed-in user is a woman; the assertions below expect women outside the rId buckets
        // to appear, but not the user herself or Teen, who is 16.
        signIn("sex" to "Female")
        // One man in every rId bucket: the random bucket drawn shows exactly one of them.
        for (r in 0..20) TestSupport.seedUser("bob$r", "firstName" to "Bob$r", "rId" to r, "dateOfBirth" to dob(30))
        // Women outside every bucket reach the grid only through the female side page.
        TestSupport.seedUser("alice", "firstName" to "Alice", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(28))
        TestSupport.seedUser("teen", "firstName" to "Teen", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(16))
        val main = launch()

        // Waits for at least two cells, then insists on exactly two, so an extra cell loaded late
        // still fails the test.
        assertTrue(cells(main).toString(), waitUntil(10000) { cells(main).size >= 2 })
        val shown = cells(main)
        assertEquals(shown.toString(), 2, shown.size)
        assertTrue(shown.contains("Alice, F"))
        assertEquals(1, shown.count { it.startsWith("Bob") && it.endsWith(", M") })
        assertFalse(shown.any { it.startsWith("Mia") || it.startsWith("Teen") })

        val aliceCell = (0 until grid(main).childCount).map { grid(main).getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.user_cell_detail).text == "Alice, F" }
        aliceCell.performClick()
        val intent = started(main, MatchProfileActivity::class.java)
        // The profile screen is told it was opened from Home through the activityContext extra.
        assertEquals("Home", intent.getStringExtra("activityContext"))
        val profile = Robolectric.buildActivity(MatchProfileActivity::class.java, intent).setup().get()
        TestSupport.idle()
        assertTrue(texts(profile.window.decorView).any { it.contains("Alice") })
    }

    @Test
    fun scrollingToTheEndOfTheGridAddsTheNextPageBelowAndAFilterChangeStartsAfresh() {
        // Seeds 63 men (21 buckets of three) and first seven women, f10 to f16.
        signIn()
        // "All" pages through the rId buckets, three men in each; the women come on their own pages.
        for (r in 0..20) for (i in 1..3) TestSupport.seedUser("m$r-$i", "firstName" to "Man$r$i", "rId" to r, "dateOfBirth" to dob(30))
        fun women(ids: IntRange) = ids.forEach { TestSupport.seedUser("f$it", "firstName" to "Fem$it", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(25)) }
        women(10..16)
        val main = launch()
        assertTrue(waitUntil { grid(main).adapter!!.itemCount >= 10 })
        fun shownIds() = Shared.currentUser.homeFetchedUsers.map { it.id }
        // Each round scrolls to the last loaded item and flings to trigger the next page. The
        // second fling and the one-second pause give any unwanted extra load time to show up. Then
        // the older ids must stay first, in order, the list must have grown, and the adapter must
        // match it.
        repeat(2) {
            val shown = shownIds()
            grid(main).scrollToPosition(shown.size - 1)
            grid(main).fling(0, 8000)
            assertTrue(waitUntil { shownIds() != shown })
            grid(main).fling(0, 8000)
            waitUntil(1000) { false }
            assertEquals(shown, shownIds().take(shown.size))
            assertTrue(shownIds().size > shown.size)
            assertEquals(shownIds().size, grid(main).adapter!!.itemCount)
        }

        // Ten more women make 17. The women-only search must restart from nothing: 15 cells on its
        // first page, then the remaining 2 after scrolling past cell 14, for 17.
        women(17..26)
        val filters = openFilters(main)
        switchOf(filters, 2).performClick()
        leaveFilters(filters)
        assertTrue(waitUntil { grid(main).adapter!!.itemCount == 15 })

        grid(main).scrollToPosition(14)
        grid(main).scrollBy(0, 200)
        assertTrue(waitUntil { grid(main).adapter!!.itemCount == 17 })
    }

    @Test
    fun filtersScreenWritesTheSettingsAndHomeReloadsWithThem() {
        signIn()
        TestSupport.seedUser("alice", "firstName" to "Alice", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(30))
        TestSupport.seedUser("young", "firstName" to "Young", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(20))
        TestSupport.seedUser("priya", "firstName" to "Priya", "sex" to "Female", "rId" to 99, "country" to "India", "dateOfBirth" to dob(30))
        TestSupport.seedUser("bob", "firstName" to "Bob", "rId" to 99, "dateOfBirth" to dob(30))
        val main = launch()
        assertTrue(waitUntil { cells(main).size == 3 })

        val filters = openFilters(main)
        // Row 3's switch starts on; turning on row 2 below is expected to turn it off.
        assertTrue(switchOf(filters, 3).isChecked)
        row(filters, 5).performClick()
        TestSupport.idle()
        val ageDialog = ShadowDialog.getLatestDialog() as AlertDialog
        val pickers = ArrayList<NumberPicker>()
        // Pickers are gathered in view-tree order; index 0 is the one that gets the minimum age.
        fun collect(v: View) { if (v is NumberPicker) pickers.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(ageDialog.window!!.decorView)
        // The wheel turned by the user: the picker's own change path, listener included.
        ReflectionHelpers.callInstanceMethod<Unit>(pickers[0], "setValueInternal", ClassParameter.from(Int::class.java, 25), ClassParameter.from(Boolean::class.java, true))
        ageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The switch redraws every row from the stored settings.
        switchOf(filters, 2).performClick()
        assertTrue(switchOf(filters, 2).isChecked)
        assertFalse(switchOf(filters, 3).isChecked)
        // The row shows the saved minimum of 25 with the maximum still at 90.
        assertEquals("25 - 90", row(filters, 5).findViewById<TextView>(R.id.age_textview).text.toString())

        row(filters, 7).findViewById<View>(R.id.filter_title_textview).performClick()
        TestSupport.idle()
        val picker = filters.supportFragmentManager.findFragmentByTag("countryPicker") as CountryPicker
        val pickerView = picker.view as ViewGroup
        (pickerView.getChildAt(1) as EditText).setText("Nepal")
        val list = pickerView.getChildAt(2) as ListView
        list.performItemClick(null, 0, 0)
        TestSupport.idle()
        // As with row 2 above, the toggle redraws the row from the stored settings, which now hold
        // Nepal.
        switchOf(filters, 7).performClick()
        assertEquals("Nepal", row(filters, 7).findViewById<TextView>(R.id.filter_title_textview).text.toString())

        leaveFilters(filters)
        // Young, at 20, is below 25; Priya's country, India, is not Nepal; only Alice is expected
        // to remain.
        assertTrue(waitUntil { cells(main) == listOf("Alice, F") })
    }

    @Test
    fun nearbyUsersShowTheWomenWithinTheRadius() {
        val me = signIn()
        seedLocation(me, 27.7172, 85.3240, "m")
        TestSupport.seedUser("sita", "firstName" to "Sita", "sex" to "Female", "rId" to 99)
        seedLocation("sita", 27.6710, 85.3240, "f")   // about 3 miles
        TestSupport.seedUser("tara", "firstName" to "Tara", "sex" to "Female", "rId" to 99)
        seedLocation("tara", 28.2096, 83.9856, "f")   // about 88 miles
        TestSupport.seedUser("ram", "firstName" to "Ram", "rId" to 99)
        seedLocation("ram", 27.7000, 85.3300, "m")
        TestSupport.seedUser("far", "firstName" to "Far", "sex" to "Female", "rId" to 99)
        seedLocation("far", 28.6139, 77.2090, "f")    // about 500 miles
        val main = launch()
        // Home must have loaded before the search changes, so the final check sees the filtered
        // result and not the first load.
        assertTrue(waitUntil { cells(main).size >= 3 })

        searchNearbyWomen(main)

        // The smallest radius keeps Sita and Tara, about 3 and 88 miles away, and drops Far at
        // about 500; Ram is dropped as a man.
        assertTrue(waitUntil { cells(main).toSet() == setOf("Sita, F", "Tara, F") })
    }

    @Test
    fun nearbySearchGoesPastAFullPageWithNoMatch() {
        val me = signIn()
        seedLocation(me, 27.7172, 85.3240, "m")
        // A full page (30) of men comes first in the range; the women come after them.
        for (i in 10..39) seedLocation("a$i", 27.6710, 85.3240, "m")
        for (i in 0..2) {
            TestSupport.seedUser("b$i", "firstName" to "W$i", "sex" to "Female", "rId" to 99)
            seedLocation("b$i", 27.6710, 85.3240, "f")
        }
        val main = launch()
        assertTrue(waitUntil { cells(main).size == 3 })

        searchNearbyWomen(main)

        assertTrue(cells(main).toString(), waitUntil { cells(main).sorted() == listOf("W0, F", "W1, F", "W2, F") })
    }

    @Test
    fun agePickerKeepsTheMaximumAboveTheMinimumAndOutlivesARotation() {
        signIn()
        val main = launch()
        main.findViewById<View>(R.id.filter_button).performClick()
        home.pause()
        // The controller is kept, not just the activity, so the screen can be recreated later.
        val screen = Robolectric.buildActivity(FiltersActivity::class.java, started(main, FiltersActivity::class.java)).setup()
        TestSupport.idle()
        fun shownPickers(): List<NumberPicker> {
            val found = ArrayList<NumberPicker>()
            fun collect(v: View) { if (v is NumberPicker) found.add(v) else if (v is ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
            collect(ShadowDialog.getLatestDialog().window!!.decorView)
            return found
        }
        row(screen.get(), 5).performClick()
        TestSupport.idle()
        val pickers = shownPickers()
        fun turn(picker: Int, value: Int) = ReflectionHelpers.callInstanceMethod<Unit>(pickers[picker], "setValueInternal", ClassParameter.from(Int::class.java, value), ClassParameter.from(Boolean::class.java, true))
        // Trace of the rule that the maximum stays above the minimum: with the maximum at 38,
        // raising the minimum to 70 pushes the maximum to 90; lowering the maximum back to 38 then
        // pulls the minimum down to 18.
        turn(1, 38)
        turn(0, 70)
        assertEquals(listOf(70, 90), pickers.map { it.value })
        turn(1, 38)
        assertEquals(listOf(18, 38), pickers.map { it.value })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // A newly built FilterStatus reports 18 and 38, which shows the positive button stored the
        // bounds instead of keeping them only in memory.
        assertEquals(listOf(18, 38), FilterStatus().let { listOf(it.minAge, it.maxAge) })

        // Turning the phone with the picker open brings it back with the saved bounds.
        row(screen.get(), 5).performClick()
        TestSupport.idle()
        // Recreating the activity stands for a rotation; the picker must come back under the
        // minAgePicker tag with the saved 18 and 38.
        screen.recreate()
        TestSupport.idle()
        assertNotNull(screen.get().supportFragmentManager.findFragmentByTag("minAgePicker"))
        assertEquals(listOf(18, 38), shownPickers().map { it.value })
    }

    @Test
    fun updateLocationSavesThePositionOrSaysItFailed() {
        val me = signIn()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // With the permissions granted, the update button is enabled, and the outcome depends only
        // on whether a last known position exists.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val main = launch()
        // Fixed one-second pause so Home settles before the filters open.
        waitUntil(1000) { false }
        val filters = openFilters(main)
        val update = row(filters, 9).findViewById<Button>(R.id.button_change_location)
        assertTrue(update.isEnabled)

        // No last known location is set yet, so the first press must show the failure dialog.
        update.performClick()
        TestSupport.idle()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Location Update Failed."))

        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.7172; longitude = 85.3240; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        update.performClick()
        TestSupport.idle()
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Location Update Sucess."))
        val saved = FirebaseFirestore.getInstance().collection("locations").document(me).get()
        TestSupport.idle()
        val data = saved.result!!.data!!
        assertEquals(listOf(27.7172, 85.3240), data["l"])
        // No sex was seeded for this user, and the saved document carries "m".
        assertEquals("m", data["s"])
        assertEquals(GeoHash(27.7172, 85.3240, 10).toString(), data["g"])
    }

    @Test
    fun onboardingShowsOnceAndLeavesBySwipingPastTheLastPage() {
        signIn()
        val main = launch()
        val container = main.findViewById<FrameLayout>(R.id.fragment_container)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // On a first launch the container holds the onboarding pages and the bottom bar stays
        // hidden.
        assertEquals(1, container.childCount)
        assertEquals(View.INVISIBLE, nav.visibility)

        val pages = container.getChildAt(0)
        // Four right-to-left swipes, each from x 600 to x 100, with 700 ms idled after each so the
        // page settles; the last one goes past the final page.
        repeat(4) {
            val t = android.os.SystemClock.uptimeMillis()
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600f, 300f, 0))
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400f, 300f, 0))
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100f, 300f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        }
        // The fade-out runs as the screen is drawn.
        repeat(3) {
            TestSupport.screenshot(main, "onboarding")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        }
        assertEquals(0, container.childCount)
        assertEquals(View.VISIBLE, nav.visibility)

        // A later launch shows no onboarding, so having seen it once is stored beyond this
        // activity.
        val again = TestSupport.launchMain()
        assertEquals(0, again.findViewById<FrameLayout>(R.id.fragment_container).childCount)
    }

    @Test
    fun redDotsBadgeAndTheOneTimeAlertShowNewActivity() {
        // Three unread messages are seeded through badgeCount, which the messages tab is expected
        // to show as "3".
        val me = signIn("badgeCount" to 3.0, "profileImageUrl" to "")
        FirebaseFirestore.getInstance().collection("recentUpdates").document("recentUpdates").set(hashMapOf("cid" to "q1", "fid" to "f1"))
        TestSupport.seedUser("bob", "firstName" to "Bob")
        FirebaseFirestore.getInstance().collection("notifs").document(me).collection("notifs").document("n1")
            .set(hashMapOf("ts" to 1.0, "by" to "bob", "t" to "love", "n" to "Bob", "r" to false))
        TestSupport.idle()
        val main = launch()
        assertTrue(waitUntil { main.findViewById<View>(R.id.notif_red_indicator).visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.community_red_indicator).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.feed_red_indicator).visibility)
        val messagesTab = main.findViewById<ViewGroup>(R.id.navigation_messages)
        assertTrue(texts(messagesTab).contains("3"))
        assertTrue(ShadowDialog.getShownDialogs().any { d -> texts(d.window!!.decorView).any { it.startsWith("What's New?") } })
        // No photo: a nudge two seconds later.
        assertTrue(waitUntil(4000) { ShadowDialog.getShownDialogs().any { d -> texts(d.window!!.decorView).contains("No Profile Image Found !") } })

        main.findViewById<View>(R.id.community_button).performClick()
        // Opening the community screen hides its dot at once, before the next screen starts.
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.community_red_indicator).visibility)
        started(main, com.alvomex.merosathi.ui.community.CommunityActivity::class.java)

        // Dialogs shown so far are counted, so only those from the second launch are searched for
        // "What's New?".
        val dialogsBefore = ShadowDialog.getShownDialogs().size
        // A fresh MSUser drops the cached user, so the second Home loads it again.
        Shared.currentUser = com.alvomex.merosathi.model.MSUser()
        val again = launch()
        assertTrue(waitUntil { texts(again.findViewById<ViewGroup>(R.id.navigation_messages)).contains("3") })
        // The community dot stays hidden because its seen state was stored; the feed dot, not yet
        // visited, is still on.
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.community_red_indicator).visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.feed_red_indicator).visibility)
        assertFalse(ShadowDialog.getShownDialogs().drop(dialogsBefore).any { d -> texts(d.window!!.decorView).any { it.startsWith("What's New?") } })
    }

    @Test
    fun adsRemoteConfigAndAnalyticsRunAlongsideHome() {
        // Sends Robolectric's log output to standard output so the background config loading can
        // be followed.
        org.robolectric.shadows.ShadowLog.stream = System.out
        signIn()
        TestSupport.seedUser("alice", "firstName" to "Alice", "sex" to "Female", "rId" to 99, "dateOfBirth" to dob(30))
        val main = launch()
        assertTrue(waitUntil { cells(main) == listOf("Alice, F") })
        // remote_config_defaults (the fetch fails offline): snowfall on; interstitials off, so cell
        // taps never count. The defaults load in the background: the next start shows the snow.
        assertTrue(waitUntil { RemoteConfigController.remoteConfig.enableSnowFall })
        // A full stop-and-start cycle makes Home read the remote config again, which has now
        // loaded.
        home.pause().stop().start().resume()
        TestSupport.idle()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.snowfall).visibility)
        assertNotNull(main.findViewById<View>(R.id.adView))
        // Each of the five taps opens a profile, and its intent is taken off the queue so the next
        // tap's intent is the one found.
        repeat(5) {
            grid(main).getChildAt(0).performClick()
            started(main, MatchProfileActivity::class.java)
        }
        val count = main.getSharedPreferences("HSInterstitialViewCount", 0).getInt("HSInterstitialViewCount", 0)
        assertEquals(0, count)
        // HomeFragment sits in the child fragment manager of the activity's first fragment; with
        // interstitials off, it never loads an ad.
        assertNull(main.supportFragmentManager.fragments.first().childFragmentManager.fragments
            .filterIsInstance<com.alvomex.merosathi.ui.home.HomeFragment>().first().mInterstitialAd)
    }
}
