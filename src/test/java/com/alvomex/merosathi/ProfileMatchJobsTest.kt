/*
 * Opens another user's match profile the ways the app reaches it (a Home grid cell, a push intent,
 * the Favourites tab, a chat image with index -1) and checks what the profile shows and writes.
 * The tests cover loving, favouriting, reporting and blocking that user, plus the daily horoscope
 * dialog. Setup signs in a fresh account and seeds both users, their locations and empty love,
 * favourite, chat and block lists, so array updates in the tests start from known documents. Every
 * interaction is followed by settle(), which advances the main looper in short simulated steps,
 * and Firestore reads call TestSupport.idle() before taking the task result. Dialogs are reached
 * through ShadowDialog.getLatestDialog(), so each helper works on whichever dialog opened last.
 */
package com.alvomex.merosathi

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.fonfon.kgeohash.GeoHash
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.servers.HoroscopeStandInServer
import java.time.Duration
import java.util.Calendar

/** J11–J15 and J40: a match profile opened the ways the app opens it, love, favourite, report, block, horoscope. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ProfileMatchJobsTest {

    /**
     * A getter, so every use asks FirebaseFirestore for its instance again and no instance is kept
     * between tests.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private lateinit var me: String
    private val other = "sita01"
    /**
     * Started only by the horoscope test; null otherwise, which is why tearDown stops it through a
     * safe call.
     */
    private var horoscope: HoroscopeStandInServer? = null

    @Before
    fun setUp() {
        TestSupport.reset()
        me = TestSupport.signUp("ram${System.nanoTime()}@mail.example")  // accounts outlive a test
        TestSupport.seedUser(me, "firstName" to "Ram", "sex" to "Male", "dateOfBirth" to "03/25/1990")
        // Kathmandu; the other user is placed in Pokhara, which gives the 130 to 150 km the first
        // test expects.
        saveLocation(me, 27.7172, 85.3240)
        // The other user as the app leaves a user who has registered and signed in once.
        TestSupport.seedUser(other, "firstName" to "Sita", "lastName" to "Sharma", "sex" to "Female",
            "dateOfBirth" to "07/30/1996", "profession" to "Nurse", "city" to "Pokhara", "lookingFor" to "Love",
            "loveCount" to 3.0)
        saveLocation(other, 28.2096, 83.9856)
        // Empty arrays, so the first love or favourite click changes an existing document; "favBy"
        // is left out and comes into being when first written.
        db.collection("loveFavList").document(other).set(mapOf("loved" to listOf<String>(), "favorites" to listOf<String>(), "lovedMe" to listOf<String>()))
        db.collection("chatUsersList").document(other).set(mapOf("chatList" to listOf<String>(), "blocked" to listOf<String>(), "blockedMe" to listOf<String>()))
        db.collection("imageCollection").document(other).set(mapOf("imageUrls" to listOf("file:///none/a.jpg", "file:///none/b.jpg")))
        TestSupport.idle()
    }

    @After
    fun tearDown() {
        TestSupport.closeAll()
        // Stopped after closeAll, and only when a test started it.
        horoscope?.stop()
    }

    @Test
    fun homeCellOpensTheProfileWithDetailsPhotosAndViewer() {
        val main = TestSupport.launchMain()
        val profile = openFromHome(main)

        assertEquals("Sita Sharma", text(profile, R.id.name_textview))
        // The expected age is the plain difference of years, so a run in year Y expects Y - 1996
        // whatever the day of the year.
        val age = Calendar.getInstance().get(Calendar.YEAR) - 1996
        val details = text(profile, R.id.userdetails_textview)
        assertTrue(details, details.startsWith("F, $age, Nurse, "))
        // Takes the last comma-separated part, e.g. "F, 30, Nurse, 137 km" gives "137 km", then
        // 137.
        val km = details.substringAfterLast(", ").removeSuffix(" km").toInt()
        assertTrue(details, km in 130..150)   // Kathmandu to Pokhara
        assertEquals("Pokhara, Nepal", text(profile, R.id.address_textview))
        assertEquals("Looking for: Love", text(profile, R.id.lookingFor_textview))
        assertEquals("3", text(profile, R.id.love_count_textview))
        assertEquals("Zodiac: Leo", text(profile, R.id.zodiac_textview))

        val photos = profile.findViewById<RecyclerView>(R.id.image_recyler_view)
        assertEquals(2, photos.adapter!!.itemCount)
        // Tapping the second photo opens a viewer dialog whose pager starts on that same photo,
        // index 1.
        photos.getChildAt(1).performClick()
        settle()
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        val pager = findAll(viewer.window!!.decorView).filterIsInstance<androidx.viewpager.widget.ViewPager>().single()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun pushOpensTheProfileAndAMissingIndexDoesNotCrash() {
        val push = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("senderId", other).putExtra("context", "Love")
        // A push-style launch: the senderId and "Love" context extras make Main start the profile
        // of that user.
        val main = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java, push)).setup().get()
        settle()
        val profile = buildStarted(main)
        assertEquals("Sita Sharma", text(profile, R.id.name_textview))
        // Turned while shown, the profile is built again and finds the same user.
        val turned = Robolectric.buildActivity(MatchProfileActivity::class.java, profile.intent).setup().recreate().get()
        settle()
        assertEquals("Sita Sharma", text(turned, R.id.name_textview))

        // ChatImageClickListener sends indexOf(partner), -1 when the partner is not in the chat list.
        for (place in listOf("Chat", "Home")) {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MatchProfileActivity::class.java)
                .putExtra("currentUserIndex", -1).putExtra("activityContext", place)
            // The activity is built for both places the index can come from, and with -1 it
            // finishes setup without a user to show.
            val empty = Robolectric.buildActivity(MatchProfileActivity::class.java, intent).setup().get()
            assertNull(empty.userToLook)
        }
    }

    @Test
    fun loveAndUnloveUpdateCountAndLists() {
        val profile = openFromHome(TestSupport.launchMain())
        // The first click loves: the Double count goes 3.0 to 4.0 and each side's list gains the
        // other's id; the second click undoes all three.
        profile.findViewById<View>(R.id.love_button).performClick()
        settle()
        assertEquals(4.0, field("users", other, "loveCount"))
        assertEquals(listOf(me), field("loveFavList", other, "lovedMe"))
        assertEquals(listOf(other), field("loveFavList", me, "loved"))
        assertEquals("4", text(profile, R.id.love_count_textview))

        profile.findViewById<View>(R.id.love_button).performClick()
        settle()
        assertEquals(3.0, field("users", other, "loveCount"))
        assertEquals(listOf<String>(), field("loveFavList", other, "lovedMe"))
        assertEquals(listOf<String>(), field("loveFavList", me, "loved"))
        assertEquals("3", text(profile, R.id.love_count_textview))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun favouriteShowsInFavouritesTabAndUnfavouriteReverts() {
        val main = TestSupport.launchMain()
        val profile = openFromHome(main)
        val button = profile.findViewById<View>(R.id.favorite_button)
        // Renders the button into its own bitmap at its laid-out size, so its two states can be
        // compared pixel by pixel.
        fun drawn() = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888).also { button.draw(Canvas(it)) }
        val before = drawn()
        TestSupport.screenshot(profile, "profile-not-favourite")
        button.performClick()
        settle()
        TestSupport.screenshot(profile, "profile-favourite")
        assertFalse("the favourite button looks the same in both states", before.sameAs(drawn()))
        assertEquals(listOf(me), field("loveFavList", other, "favBy"))
        assertEquals(listOf(other), field("loveFavList", me, "favorites"))
        // Finished so that Main, not the profile, handles the later tab switch and its started
        // intents.
        profile.finish()

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_favorites
        settle()
        val list = main.findViewById<ListView>(R.id.favoriteListView)
        assertEquals(1, list.childCount)
        assertEquals("Sita Sharma", list.getChildAt(0).findViewById<TextView>(R.id.name_textview).text.toString())
        // The favourites row opens the same profile, and un-favouriting there empties both lists
        // again.
        list.performItemClick(list.getChildAt(0), 0, 0)
        val fromFavourites = buildStarted(main)
        assertEquals("Sita Sharma", text(fromFavourites, R.id.name_textview))

        fromFavourites.findViewById<View>(R.id.favorite_button).performClick()
        settle()
        assertEquals(listOf<String>(), field("loveFavList", other, "favBy"))
        assertEquals(listOf<String>(), field("loveFavList", me, "favorites"))
    }

    @Test
    fun reportStoresAReasonOnceAndRefusesASecondReport() {
        val profile = openFromHome(TestSupport.launchMain())

        // "Other reasons" with 10 characters or fewer stores nothing.
        sheetRow(profile, R.id.sheet_report_button)
        // Index 3 is the fourth choice in the list, "Other reasons", which asks for typed text.
        clickListItem(3)
        // "rude words" is exactly 10 characters, one short of what the report needs to store
        // anything, so no report document exists afterwards.
        typeAndSubmit("rude words")
        assertNull(db.collection("reports").document(other).get().also { TestSupport.idle() }.result.data)

        sheetRow(profile, R.id.sheet_report_button)
        clickListItem(3)
        typeAndSubmit("asked me for money twice")
        val reports = db.collection("reports").document(other).get().also { TestSupport.idle() }.result.data!!
        // The report map holds one value, which records the reporter's first name and uid ahead of
        // the reason.
        assertEquals(listOf("Ram($me) reported: asked me for money twice"), reports.values.toList())
        assertTrue(dialogText().contains("Reported successfully!"))

        sheetRow(profile, R.id.sheet_report_button)
        // A third attempt is refused at the sheet, before any dialog can write, so the map keeps
        // one entry.
        assertTrue(dialogText().contains("You already reported this user!"))
        assertEquals(1, db.collection("reports").document(other).get().also { TestSupport.idle() }.result.data!!.size)
    }

    @Test
    fun blockAfterConfirmationBothWaysAndUnblockReverses() {
        val profile = openFromHome(TestSupport.launchMain())
        sheetRow(profile, R.id.sheet_block_button)
        assertTrue(dialogText().contains("Are you sure you want to Block Sita Sharma?"))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        settle()
        assertTrue(dialogText().contains("User is now blocked"))
        assertEquals(listOf(other), field("chatUsersList", me, "blocked"))
        assertEquals(listOf(me), field("chatUsersList", other, "blockedMe"))

        // Opening the sheet again without tapping shows the row relabelled, and that same row now
        // unblocks.
        val sheet = sheetRow(profile, null)
        assertEquals("Un-Block User", sheet.findViewById<TextView>(R.id.sheet_block_textview).text.toString())
        sheet.findViewById<View>(R.id.sheet_block_button).performClick()
        settle()
        assertTrue(dialogText().contains("Un-Block Success!"))
        assertEquals(listOf<String>(), field("chatUsersList", me, "blocked"))
        assertEquals(listOf<String>(), field("chatUsersList", other, "blockedMe"))
    }

    @Test
    fun horoscopeFromHomeAndProfileShowsTodaysTextForMySign() {
        horoscope = HoroscopeStandInServer.start()
        val main = TestSupport.launchMain()
        val button = main.findViewById<View>(R.id.zodiac_image_button)
        assertTrue("the zodiac button appears", waitFor { button.visibility == View.VISIBLE })
        button.performClick()
        settle()
        // The signed-in user was born on 25 March, so both the Home button and the profile tab
        // show the Aries text served by the horoscope server this test starts.
        val aries = "Aries: Say the kind thing you have been holding back; today it lands softly and is returned."
        assertTrue(dialogText().contains("Love Horoscope - Aries"))
        assertTrue(dialogText().contains(aries))
        // Dismissed, so the dialog the profile tab opens is the latest one read afterwards.
        ShadowDialog.getLatestDialog().dismiss()

        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        settle()
        val watch = main.findViewById<View>(R.id.watch_zodiac_button)
        watch.performClick()
        settle()
        assertTrue(dialogText().contains("Love Horoscope - Aries"))
        assertTrue(dialogText().contains(aries))
    }

    // --- helpers ---

    private fun saveLocation(uid: String, lat: Double, long: Double) {
        // Stores a 10-character geohash under "g" and the raw coordinates under "l"; the write is
        // not idled here, and setUp idles once after all its writes.
        db.collection("locations").document(uid)
            .set(mapOf("g" to GeoHash(lat, long, 10).toString(), "s" to "m", "l" to listOf(lat, long)))
    }

    private fun settle(rounds: Int = 5) {
        // Five rounds of 20 ms by default: simulated time on the main looper, not real waiting.
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /**
     * Polls for up to five real seconds, sleeping 50 ms and then advancing the looper once each
     * round, for work that finishes off the main thread. It returns the condition's last value
     * rather than throwing, so callers put it in an assert with their own message.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            settle(1)
        }
        return condition()
    }

    private fun openFromHome(main: MainActivity): MatchProfileActivity {
        val grid = main.findViewById<RecyclerView>(R.id.home_recyler_view)
        assertTrue("the grid shows a user", waitFor { grid.childCount > 0 })
        // Clicks the first grid cell; each test seeds only one other user, so that cell is
        // expected to be that user.
        grid.getChildAt(0).performClick()
        return buildStarted(main)
    }

    /** The MatchProfileActivity that [from] started, built from the intent it sent. */
    private fun buildStarted(from: android.app.Activity): MatchProfileActivity {
        var intent: Intent? = shadowOf(from).nextStartedActivity
        // Skips intents for other activities; if none is for MatchProfileActivity the queue runs
        // out and the !! below throws.
        while (intent != null && intent.component?.className != MatchProfileActivity::class.java.name) {
            intent = shadowOf(from).nextStartedActivity
        }
        val profile = Robolectric.buildActivity(MatchProfileActivity::class.java, intent!!).setup().get()
        settle()
        return profile
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun field(collection: String, id: String, name: String): Any? {
        // Idles before reading the result so that the get task has completed; a missing document
        // gives null rather than throwing.
        val task = db.collection(collection).document(id).get()
        TestSupport.idle()
        return task.result.data?.get(name)
    }

    /** Opens the info sheet and taps [row] in it (or only opens it); returns the sheet's view. */
    private fun sheetRow(profile: MatchProfileActivity, row: Int?): View {
        // The info button opens a sheet as the latest dialog; with a null row it is only opened,
        // and its view is returned so labels can be read.
        profile.findViewById<View>(R.id.info_button).performClick()
        settle()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        row?.let { sheet.findViewById<View>(it).performClick(); settle() }
        return sheet
    }

    private fun clickListItem(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView()
        // Measured 1000 px wide and up to 3000 px tall and then laid out, since the dialog's
        // RecyclerView binds no view holders until layout, and findViewHolderForAdapterPosition
        // would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
    }

    private fun typeAndSubmit(reason: String) {
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // Typing first and then pressing positive is the order the input dialog needs, because the
        // button submits whatever the field holds.
        dialog.getInputField().setText(reason)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        settle()
    }

    /**
     * Joins the text of every TextView in the latest dialog, so asserts can check for a phrase
     * with contains() without knowing the layout.
     */
    private fun dialogText(): String = findAll(ShadowDialog.getLatestDialog().window!!.decorView)
        .filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())
}
