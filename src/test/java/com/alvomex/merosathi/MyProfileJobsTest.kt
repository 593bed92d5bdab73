/*
 * Robolectric tests drive the main activity's profile tab, the profile editor, the photo viewer,
 * the camera tab, the love list, the favourites tab and settings against seeded Firestore and
 * Storage data. Before each test, setUp resets TestSupport, signs up a fresh user and seeds that
 * user's document with fields the editor shows and fields it doesn't. Each test launches
 * MainActivity through launch, which waits until Shared.currentUser has loaded. Follow-on screens
 * are built from the intents that the activity shadows record, in the order the clicks made them.
 * Shared helpers lay views out by hand so list rows exist, pump the main looper in short steps
 * with settle, and poll with waitFor for work finished off the main thread. tearDown closes what
 * TestSupport opened and stops any VisionStandInServer a test started.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.SearchView
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.editProfile.EditProfileActivity
import com.alvomex.merosathi.ui.editProfile.EditProfileAdapter
import com.alvomex.merosathi.ui.imageCollection.FullPageImageCollectionActivity
import com.alvomex.merosathi.ui.loves.LoveListActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.settings.LibrariesActivity
import com.alvomex.merosathi.ui.settings.SettingsActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.yanzhenjie.album.AlbumPickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.servers.VisionStandInServer
import java.io.File
import java.time.Duration

/** J33–J39, J43: my profile, editing it, my photos, camera tab, love list, favourites, settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class MyProfileJobsTest {

    /**
     * A getter, so each use calls FirebaseFirestore.getInstance() again instead of keeping one
     * instance captured when the test object was built.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * The signed-up user's id, set in setUp before any test body or helper (doc, seedPhotos,
     * seedOthers, the preference names) reads it.
     */
    private lateinit var me: String
    /**
     * Set only by tests that need a scanner that answers; tearDown stops it when it is non-null
     * and otherwise leaves it alone.
     */
    private var vision: VisionStandInServer? = null

    @Before
    fun setUp() {
        // The reset runs first so that the sign-up and the seeding below start from empty state.
        TestSupport.reset()
        // System.nanoTime makes the address differ on every run, so sign-ups never meet an address
        // that is already taken.
        me = TestSupport.signUp("asha${System.nanoTime()}@mail.example")
        // Besides the fields the editor shows, this seeds admin, pushToken, badgeCount and nn,
        // which the editor never shows; the editing test checks that a save keeps them. The
        // numbers are given as Doubles because the assertions later compare them with Double
        // values read back from Firestore.
        TestSupport.seedUser(me, "firstName" to "Asha", "lastName" to "Rai", "sex" to "Female", "profession" to "Nurse",
            "city" to "Pokhara", "lookingFor" to "Marriage", "dateOfBirth" to "08/05/1995", "loveCount" to 3.0,
            "aboutMe" to "Hello there", "admin" to true, "pushToken" to "tok-1", "badgeCount" to 2.0, "nn" to "Ashu")
    }

    @After
    fun tearDown() {
        TestSupport.closeAll()
        vision?.stop()
    }

    @Test
    fun profileTabShowsMyDetailsPhotosAndOpensEditAndSettings() {
        seedPhotos("a.jpg", "b.jpg")
        val main = launch().get()
        val profile = openProfile(main)

        assertEquals("Asha Rai", text(profile, R.id.name_textview))
        assertEquals("Female, Nurse", text(profile, R.id.userdetails_textview))
        assertEquals("Pokhara, Nepal", text(profile, R.id.address_textview))
        assertEquals("Looking for: Marriage", text(profile, R.id.lookingFor_textview))
        // The zodiac comes from dateOfBirth "08/05/1995". The editor writes dates month first
        // (March 25 is saved as "3/25/1990"), so this is August 5, which falls in Leo.
        assertEquals("Zodiac: Leo", text(profile, R.id.zodiac_textview))
        // The stored 3.0 is shown without a decimal part.
        assertEquals("3", text(profile, R.id.love_count_textview))
        assertEquals("About Me: \nHello there", text(profile, R.id.aboutMe_textview))
        // One grid item for each of the two seeded photos.
        assertEquals(2, profile.findViewById<RecyclerView>(R.id.image_recyler_view).adapter!!.itemCount)
        TestSupport.screenshot(main, "my-profile")

        profile.findViewById<View>(R.id.floating_edit_button).performClick()
        // nextStartedActivity returns the earliest recorded intent and removes it, so the edit and
        // settings intents are checked in the order the buttons were clicked.
        assertEquals(EditProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        profile.findViewById<View>(R.id.floating_settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun editingMyDetailsSavesThemKeepsTheRestAndShowsThemOnProfile() {
        val controller = launch()
        val main = controller.get()
        openProfile(main).findViewById<View>(R.id.floating_edit_button).performClick()
        // The editor is built from the intent that MainActivity recorded, so it receives whatever
        // extras the profile tab put in.
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()

        // No name stamp exists for this new user, so the first look starts the 90-day count, and
        // the first-name field opens disabled.
        assertEquals("Name locked for 90 days", text(edit, R.id.name_change_days_left))
        assertFalse(edit.findViewById<View>(R.id.firstname_edit_text).isEnabled)
        assertEquals("Nurse", text(edit, R.id.professon_edit_text))

        edit.findViewById<EditText>(R.id.professon_edit_text).setText("Pilot")
        edit.findViewById<View>(R.id.cancel_edit_button).performClick()
        settle()
        // Cancelling with a changed field shows an unsaved-changes prompt instead of finishing the
        // editor.
        assertTrue(dialogText().contains("You have some unsaved changes"))
        // Other MaterialDialogs can still be in the shown list, so the prompt is picked by its
        // text. Its negative button keeps the editor open with the edit intact.
        ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>()
            .last { d -> findAll(d.window!!.decorView).any { (it as? TextView)?.text?.contains("unsaved") == true } }
            .getActionButton(WhichButton.NEGATIVE).performClick()
        settle()
        assertFalse(edit.isFinishing)

        edit.findViewById<EditText>(R.id.city_edit_text).setText("Lalitpur")
        edit.findViewById<View>(R.id.country_edit_text).performClick()
        settle()
        // Typing a country filters the picker's list, so row 0 is the match once the list has been
        // laid out.
        val picker = (edit.supportFragmentManager.findFragmentByTag("countryPicker") as DialogFragment).requireView()
        findAll(picker).filterIsInstance<EditText>().first().setText("Japan")
        settle()
        val countries = findAll(picker).filterIsInstance<ListView>().first()
        // Without a layout pass the ListView has no child views, and getChildAt(0) would return
        // null.
        layOut(countries)
        countries.performItemClick(countries.getChildAt(0), 0, 0)
        settle()
        pickNumber(edit, R.id.lookingfor_edit_text, "lookingForPicker", "Dates")
        pickNumber(edit, R.id.gender_edit_text, "genderPicker", "Other")
        edit.findViewById<View>(R.id.birthdate_edit_text).performClick()
        settle()
        val date = ShadowDialog.getShownDialogs().filterIsInstance<DatePickerDialog>().last()
        // DatePicker months count from zero, so month 2 is March. The date is saved as
        // "3/25/1990", with no leading zero.
        date.updateDate(1990, 2, 25)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // hideAge starts false, so one click sets it to true, as asserted after the save.
        edit.findViewById<View>(R.id.hideAgeSwitch).performClick()

        edit.findViewById<View>(R.id.save_edit_button).performClick()
        settle()
        assertTrue(edit.isFinishing)
        val saved = doc("users", me)
        assertEquals("Pilot", saved["profession"]); assertEquals("Lalitpur", saved["city"])
        assertEquals("Japan", saved["country"]); assertEquals("Dates", saved["lookingFor"])
        assertEquals("Other", saved["sex"]); assertEquals("3/25/1990", saved["dateOfBirth"])
        assertEquals(true, saved["hideAge"])
        // what the screen doesn't edit is kept
        assertEquals(true, saved["admin"]); assertEquals("tok-1", saved["pushToken"])
        assertEquals(2.0, saved["badgeCount"]); assertEquals(true, saved["a"]); assertEquals("Ashu", saved["nn"])

        // Pause and resume take MainActivity through its lifecycle again; the assertions below
        // expect the saved values to be on screen afterwards.
        controller.pause().resume()
        settle()
        // The profile views are rows of this list, so they exist only after a layout pass.
        layOut(main.findViewById(R.id.listView))
        assertEquals("Other, Pilot", text(main, R.id.userdetails_textview))
        assertEquals("Lalitpur, Japan", text(main, R.id.address_textview))
    }

    @Test
    fun theNameLockHoldsThroughAFailedPhotoScanAndASaveThatKeepsTheName() {
        // Both the preference file and the key are named from the user id followed by
        // NametimeStamp, as in the name-lock rule test.
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("${me}NametimeStamp", 0)
        // Worked example: the stamp is 45 days and 100 seconds old. That makes 45 whole days
        // elapsed, and 90 − 45 leaves the 45 days the editor should report.
        val stamp = System.currentTimeMillis() / 1000 - 45 * 86400 - 100
        prefs.edit().putLong("${me}NametimeStamp", stamp).commit()
        // The server is started, stopped at once, and its URL published, so every scan goes to a
        // port with nothing listening and fails.
        System.setProperty(VisionStandInServer.PROPERTY, VisionStandInServer.start().apply { stop() }.url)
        picture("new.jpg", Color.BLUE)
        val main = launch().get()
        openProfile(main).findViewById<View>(R.id.floating_edit_button).performClick()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        assertEquals("Name locked for 45 days", text(edit, R.id.name_change_days_left))

        // only a new photo, whose scan fails: the form comes back with the names still locked
        edit.findViewById<View>(R.id.update_image_button).performClick()
        pickInAlbum(edit, 1)
        edit.findViewById<View>(R.id.save_edit_button).performClick()
        // The save button becoming enabled again marks the point where the failed scan has handed
        // the form back.
        assertTrue(waitFor { edit.findViewById<View>(R.id.save_edit_button).isEnabled })
        assertFalse(edit.findViewById<View>(R.id.firstname_edit_text).isEnabled)

        // a saved change that keeps the name leaves the lock counting from its old start
        edit.findViewById<EditText>(R.id.city_edit_text).setText("Lalitpur")
        edit.findViewById<View>(R.id.save_edit_button).performClick()
        assertTrue(waitFor { edit.isFinishing })
        assertEquals("Lalitpur", doc("users", me)["city"])
        // The stamp is unchanged, which shows that a save keeping the same name does not restart
        // the lock.
        assertEquals(stamp, prefs.getLong("${me}NametimeStamp", 0))
    }

    @Test
    fun editorPickersSurviveRecreationAndTheListEditorStartsFromMyDetails() {
        // Opened directly, without an intent from MainActivity.
        val controller = TestSupport.open(Robolectric.buildActivity(EditProfileActivity::class.java)).setup()
        // All three picker dialogs are opened before the recreation.
        for (field in listOf(R.id.gender_edit_text, R.id.lookingfor_edit_text, R.id.birthdate_edit_text)) {
            controller.get().findViewById<View>(field).performClick()
        }
        settle()
        // Recreation destroys and rebuilds the activity. The fragment manager restores the
        // DialogFragments under their tags, and the loop below checks that each dialog is showing
        // again.
        controller.recreate()
        settle()
        for (tag in listOf("genderPicker", "lookingForPicker", "datePicker")) {
            assertTrue(tag, (controller.get().supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.isShowing)
        }

        // The third argument is null. Position 2 is the row whose input is filled from firstName.
        val adapter = EditProfileAdapter(controller.get(), controller.get().layoutInflater, null, MSUser().apply { firstName = "Asha" })
        val input = adapter.getView(2, null, null).findViewById<EditText>(R.id.text_input)
        assertEquals("Asha", input.text.toString())
        // After the listeners are cleared, setText must still work with no watcher left to call
        // into the adapter.
        adapter.clearListerners()
        input.setText("Asa")   // no watcher is left to call
        assertEquals("Asa", input.text.toString())
    }

    @Test
    fun pickingANewProfilePhotoUploadsItAndMakesItMyProfilePhoto() {
        // This scanner answers, so the scan can pass and the upload can go ahead.
        vision = VisionStandInServer.start()
        picture("new.jpg", Color.BLUE)
        val main = launch().get()
        openProfile(main).findViewById<View>(R.id.floating_edit_button).performClick()
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()

        edit.findViewById<View>(R.id.update_image_button).performClick()
        pickInAlbum(edit, 1)
        edit.findViewById<View>(R.id.save_edit_button).performClick()

        assertTrue(waitFor { edit.isFinishing })
        val url = Shared.currentUser.profileImageUrl
        // The new profile URL must be a file: URL, and the file it names must exist.
        assertTrue(url, url.startsWith("file:"))
        assertEquals(url, doc("users", me)["profileImageUrl"])
        // The collection holds exactly one URL, the new photo, because this user had no photos
        // before.
        assertEquals(listOf(url), doc("imageCollection", me)["imageUrls"])
        assertTrue(File(Uri.parse(url).path!!).isFile)
        // Saving a photo keeps pushToken, a field the editor doesn't show.
        assertEquals("tok-1", doc("users", me)["pushToken"])
    }

    @Test
    fun cameraTabUploadsTwoPhotosToMyPhotosAndTheFeed() {
        vision = VisionStandInServer.start()
        picture("one.jpg", Color.RED); picture("two.jpg", Color.GREEN)
        // The storage read permission is granted before launch, so the camera tab starts with it
        // already held.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = launch().get()
        main.findViewById<View>(R.id.navigation_camera).performClick()
        settle()
        pickInAlbum(main, 2)

        // Polls for up to 8 seconds until the label reports that the upload has finished.
        assertTrue(waitFor { main.findViewById<TextView>(R.id.savingLabel)?.text == "Uploading completed!" })
        val urls = doc("imageCollection", me)["imageUrls"] as List<*>
        assertEquals(2, urls.size)
        // The query task completes only after TestSupport.idle(), so its result is read after that
        // call.
        val feed = db.collection(unnamed.Constants.feedsRef).get().also { TestSupport.idle() }.result.documents
        // Each feed document's first image URL must match one of the two collection URLs;
        // comparing sets ignores their order.
        assertEquals(urls.toSet(), feed.map { (it.data!!["imageUrls"] as List<*>)[0] }.toSet())
        assertTrue(feed.all { it.data!!["by"] == me })

        // the profile grid lists them, once the tab has closed itself
        Thread.sleep(1500)
        settle()
        val profile = openProfile(main)
        assertTrue(waitFor { profile.findViewById<RecyclerView>(R.id.image_recyler_view)?.adapter?.itemCount == 2 })
    }

    @Test
    fun photoViewerEditButtonMakesProfilePictureAndDeletes() {
        // The URLs come back in upload order (a, b). The grid shows newest first, so grid position
        // 1 is a, which is urls[0].
        val urls = seedPhotos("a.jpg", "b.jpg")   // the grid shows them newest first: b, a
        val main = launch().get()
        val profile = openProfile(main)
        val grid = profile.findViewById<RecyclerView>(R.id.image_recyler_view)
        layOut(grid)
        // Position 1 has a view holder only after the layout call above.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        settle()
        // The photo viewer is picked out of the shown dialogs as the one holding an edit_button.
        val viewer = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.edit_button) != null }
        viewer.findViewById<View>(R.id.edit_button).performClick()
        settle()
        clickListItem(0)   // Make Profile Picture
        assertEquals(urls[0], doc("users", me)["profileImageUrl"])
        assertTrue(dialogText().contains("Profile image has been updated!"))
        // The confirmation dialogs are dismissed, but the viewer stays open so its edit button can
        // be used again.
        ShadowDialog.getShownDialogs().filter { it !== viewer }.forEach { it.dismiss() }

        viewer.findViewById<View>(R.id.edit_button).performClick()
        settle()
        // Deleting the current profile photo removes its file, drops it from imageCollection,
        // clears profileImageUrl to an empty string, closes the viewer and shrinks the grid to one
        // item.
        clickListItem(1)   // Delete
        assertFalse(File(Uri.parse(urls[0]).path!!).exists())
        assertEquals(listOf(urls[1]), doc("imageCollection", me)["imageUrls"])
        assertEquals("", doc("users", me)["profileImageUrl"])
        assertFalse(viewer.isShowing)
        assertEquals(1, profile.findViewById<RecyclerView>(R.id.image_recyler_view).adapter!!.itemCount)

        // the full-page collection shows the images it is started with
        val intent = Intent(main, FullPageImageCollectionActivity::class.java)
            .putExtra("imageUrlArray", urls.toTypedArray()).putExtra("currentImageIndex", 1)
        val page = Robolectric.buildActivity(FullPageImageCollectionActivity::class.java, intent).setup().get()
        settle()
        val pager = page.findViewById<RecyclerView>(R.id.full_page_recyler_view)
        assertEquals(2, pager.adapter!!.itemCount)
        layOut(pager)
        // The pager opens on index 1 rather than on the first image.
        assertEquals("it opens on the image asked for", 1, (pager.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        page.findViewById<View>(R.id.cancel_edit_button).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun loveCountOpensWhoLovedMeSearchableAndTappable() {
        // Only the lovedMe list gets the two users; the other lists stay empty.
        seedOthers("lovedMe")
        val main = launch().get()
        openProfile(main).findViewById<View>(R.id.loveImageView).performClick()
        val loves = Robolectric.buildActivity(LoveListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = loves.findViewById<ListView>(R.id.loveListView)
        // The upper-case query still finds the user, because the list's search ignores case.
        searchAndOpen(loves, list, "ANI", "Anita Gurung", "u-anita", "Love")
    }

    /** Two people listed; the search keeps the one named, and a tap opens that profile. */
    private fun searchAndOpen(host: AppCompatActivity, list: ListView, query: String, name: String, id: String, context: String) {
        // The two users load asynchronously, so the count is polled before searching.
        assertTrue(waitFor { list.adapter.count == 2 })
        search(host, query)
        assertTrue(waitFor { list.adapter.count == 1 })
        layOut(list)
        assertEquals(name, list.getChildAt(0).findViewById<TextView>(R.id.name_textview).text.toString())
        list.performItemClick(list.getChildAt(0), 0, 0)
        val next = shadowOf(host).nextStartedActivity
        assertEquals(MatchProfileActivity::class.java.name, next.component?.className)
        assertEquals(id, next.getStringExtra("currentUserId"))
        // activityContext tells the match screen which list opened it: Love here, Favorite from
        // the favourites tab.
        assertEquals(context, next.getStringExtra("activityContext"))
    }

    @Test
    fun favouritesTabListsMyFavouritesSearchableAndTappable() {
        seedOthers("favorites")
        val main = launch().get()
        main.findViewById<View>(R.id.navigation_favorites).performClick()
        settle()
        val list = main.findViewById<ListView>(R.id.favoriteListView)
        // The lower-case prefix finds the second seeded user.
        searchAndOpen(main, list, "bik", "Bikash Thapa", "u-bikash", "Favorite")
    }

    @Test
    fun settingsRowsOpenLinksLibrariesMailAndToggleSnowfall() {
        val main = launch().get()
        openProfile(main).findViewById<View>(R.id.floating_settings_button).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle()
        val rows = settings.findViewById<ListView>(R.id.settingsListView)
        layOut(rows)

        // Rows 1 and 2 open links, row 3 opens the libraries list, row 5 opens mail and row 7
        // holds the snowfall toggle.
        tap(rows, 1)
        assertEquals("https://legal.example/#termsOfUse", shadowOf(settings).nextStartedActivity.dataString)
        tap(rows, 2)
        assertEquals("https://legal.example/#privacyPolicy", shadowOf(settings).nextStartedActivity.dataString)

        tap(rows, 3)
        val libraries = Robolectric.buildActivity(LibrariesActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val libs = libraries.findViewById<ListView>(R.id.settingsListView)
        layOut(libs)
        // Library titles carry a bullet prefix. Row 5 is checked and then tapped to open its
        // licence link.
        assertEquals("\u2022 Glide", libs.getChildAt(5).findViewById<TextView>(R.id.settings_title_textview).text.toString())
        tap(libs, 5)
        assertEquals("https://github.com/bumptech/glide/blob/master/LICENSE", shadowOf(libraries).nextStartedActivity.dataString)

        // a mail app on the device answers mailto:
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registers an activity for the mailto: SENDTO intent so that the package manager resolves
        // it.
        shadowOf(settings.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail.app"; name = "Compose"
                applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "mail.app" } } })
        tap(rows, 5)
        val sent = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals(listOf("feedback@support.example"), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT))

        // Remote Config's default enables the snowfall row; its toggle stores the choice
        assertEquals(8, rows.adapter.count)
        val toggle = rows.getChildAt(7).findViewById<ToggleButton>(R.id.settings_toggleButton)
        assertEquals(View.VISIBLE, toggle.visibility)
        assertTrue(toggle.isChecked)
        toggle.performClick()
        val prefs = settings.getSharedPreferences("enableSnowFallEffectUserDefault", 0)
        // The default passed here is true, so reading false proves a stored false.
        assertFalse(prefs.getBoolean("enableSnowFallEffectUserDefault", true))
    }

    // --- helpers ---

    private fun launch(): ActivityController<MainActivity> {
        // setup() runs create, start and resume before the controller is handed back.
        val controller = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java)).setup()
        // Fails unless the seeded first name reaches Shared.currentUser within waitFor's 8
        // seconds.
        assertTrue("my profile loads", waitFor { Shared.currentUser.firstName == "Asha" })
        return controller
    }

    private fun openProfile(main: MainActivity): View {
        // Switching to the profile tab, then settling, lets the tab's views be created.
        main.findViewById<View>(R.id.navigation_profile).performClick()
        settle()
        val list = main.findViewById<ListView>(R.id.listView)
        layOut(list)
        // Returns the list's parent, so the profile's text views and its photo grid can all be
        // found from one root.
        return list.parent as View
    }

    /** Files in Storage listed in imageCollection/{me}, as uploads leave them; returns their URLs. */
    private fun seedPhotos(vararg names: String): List<String> {
        // Each name is uploaded under profileImages/. Idling after putBytes lets the upload finish
        // before its download URL is requested, and idling again completes that request.
        val urls = names.map { name ->
            val ref = FirebaseStorage.getInstance().reference.child("profileImages/$name")
            ref.putBytes(jpeg(Color.MAGENTA))
            TestSupport.idle()
            val task = ref.downloadUrl
            TestSupport.idle()
            task.result.toString()
        }
        // set replaces the whole document, with the URLs kept in argument order.
        db.collection("imageCollection").document(me).set(mapOf("imageUrls" to urls))
        TestSupport.idle()
        return urls
    }

    private fun seedOthers(list: String) {
        TestSupport.seedUser("u-anita", "firstName" to "Anita", "lastName" to "Gurung", "sex" to "Female")
        TestSupport.seedUser("u-bikash", "firstName" to "Bikash", "lastName" to "Thapa", "sex" to "Male")
        // All three lists are present, with two of them empty, so the screen under test finds
        // whichever key it reads.
        val lists = mutableMapOf<String, Any>("loved" to listOf<String>(), "favorites" to listOf<String>(), "lovedMe" to listOf<String>())
        lists[list] = listOf("u-anita", "u-bikash")
        db.collection("loveFavList").document(me).set(lists)
        TestSupport.idle()
    }

    private fun jpeg(color: Int): ByteArray {
        // A 64×64 bitmap filled with one colour and encoded as a JPEG at quality 90.
        val bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(color)
        return java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** A picture in the folder the album picker lists. */
    private fun picture(name: String, color: Int) {
        // The app's external Pictures folder; mkdirs makes sure it exists before the file is
        // written.
        val folder = ApplicationProvider.getApplicationContext<android.app.Application>().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        folder.mkdirs()
        File(folder, name).writeBytes(jpeg(color))
    }

    /** The album picker [from] opened: tick the first [count] pictures and press Done. */
    private fun pickInAlbum(from: Activity, count: Int) {
        // Settling first lets the click that opened the picker record its intent.
        settle()
        val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val grid = findAll(picker.window.decorView).filterIsInstance<GridView>().first()
        layOut(grid)
        // Ticks positions 0 to count − 1 in order. This needs the layout above so those children
        // exist.
        repeat(count) { grid.performItemClick(grid.getChildAt(it), it, it.toLong()) }
        // The Done control is found by its text prefix.
        findAll(picker.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Done") }.performClick()
        settle()
    }

    /** Opens a number-picker dialog from [field] and picks [value] by typing it into the wheel. */
    private fun pickNumber(activity: AppCompatActivity, field: Int, tag: String, value: String) {
        activity.findViewById<View>(field).performClick()
        settle()
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
        val wheel = findAll(dialog.window!!.decorView).filterIsInstance<NumberPicker>().first()
        // The wheel opens on the field's current value.
        assertEquals(activity.findViewById<EditText>(field).text.toString(), wheel.displayedValues[wheel.value])
        val input = findAll(wheel).filterIsInstance<EditText>().first()
        // The typed text is committed when focus is lost. The listener is also called by hand, so
        // the wheel reads the text even if clearFocus sent no change.
        input.requestFocus()
        input.setText(value)
        input.clearFocus()
        input.onFocusChangeListener?.onFocusChange(input, false)
        (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(value, activity.findViewById<EditText>(field).text.toString())
    }

    private fun search(activity: AppCompatActivity, query: String) {
        // Clicking the search action expands it; the SearchView is then looked for anywhere in the
        // window.
        activity.findViewById<View>(R.id.action_search).performClick()
        settle()
        // submit is false, so only the change in query text drives the filter.
        findAll(activity.window.decorView).filterIsInstance<SearchView>().first().setQuery(query, false)
        settle()
    }

    private fun tap(list: ListView, position: Int) {
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        settle()
    }

    private fun clickListItem(index: Int) {
        // Among the showing MaterialDialogs, picks the last one that has a list; runCatching skips
        // dialogs without one.
        val list = ShadowDialog.getShownDialogs().filterIsInstance<MaterialDialog>().filter { it.isShowing }
            .mapNotNull { runCatching { it.getRecyclerView() }.getOrNull() }.last()
        layOut(list)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        settle()
    }

    private fun layOut(view: View) {
        // Falls back to a width of 1000 before the view has been laid out. The height is limited
        // to at most 4000, so tall lists get room to create their rows.
        val width = if (view.width > 0) view.width else 1000
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        view.layout(view.left, view.top, view.left + width, view.top + view.measuredHeight)
    }

    private fun doc(collection: String, id: String): Map<String, Any> {
        val task = db.collection(collection).document(id).get()
        TestSupport.idle()
        // A missing document gives an empty map, so lookups return null instead of throwing.
        return task.result.data ?: emptyMap()
    }

    /**
     * Accepts either an Activity or a View as the root to search from.
     */
    private fun text(root: Any, id: Int): String = when (root) {
        is Activity -> root.findViewById<TextView>(id)
        else -> (root as View).findViewById<TextView>(id)
    }.text.toString()

    /**
     * Joins the text of every TextView in every showing dialog, one per line, so tests can check
     * for a phrase anywhere.
     */
    private fun dialogText(): String = ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { findAll(it.window!!.decorView) }
        .filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    /**
     * Depth-first walk that lists each view before its children.
     */
    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Each round moves the main looper's clock forward 20 ms and runs whatever is due; the default
     * 5 rounds cover 100 ms.
     */
    private fun settle(rounds: Int = 5) {
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        // Gives up after 8 seconds. The 50 ms real sleep lets background threads progress, and
        // each pass also runs one looper round. The final check is returned so the caller can
        // assert on it.
        val end = System.currentTimeMillis() + 8000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            settle(1)
        }
        return condition()
    }
}
