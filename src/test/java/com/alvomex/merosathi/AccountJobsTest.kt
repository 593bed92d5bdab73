/*
 * Robolectric tests that drive the account screens through their real views: launch routing, email
 * and Facebook sign-in, registration and the profile form, the first signed-in load, and log out
 * followed by another user. Each step builds the next activity from the intent the previous screen
 * started, then checks Firestore documents through doc and the in-memory Shared.currentUser.
 * TestSupport.idle flushes queued work. waitFor polls asynchronous results and stops silently
 * after 5 s, leaving the assertion after it to report the failure.
 */
package com.alvomex.merosathi

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Parcelable
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.model.Zodiac
import com.alvomex.merosathi.ui.loginRegister.LoginActivity
import com.alvomex.merosathi.ui.loginRegister.RegisterActivity
import com.alvomex.merosathi.ui.loginRegister.RegisterFormActivity
import com.alvomex.merosathi.ui.notifs.NotifsActivity
import com.alvomex.merosathi.ui.settings.SettingsActivity
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.widget.LoginButton
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.yanzhenjie.album.AlbumPickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.servers.HoroscopeStandInServer
import standin.servers.VisionStandInServer
import unnamed.Constants
import java.io.File

/** Sign in, register, start a signed-in session, log out (J01-J06, J10, J44), from where the user starts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    /**
     * This is a getter, so each access returns the application Robolectric set up for the test
     * that is running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Assigned in setUp and stopped in tearDown, so both exist only while a test runs.
     */
    private lateinit var vision: VisionStandInServer
    private lateinit var horoscope: HoroscopeStandInServer

    /**
     * The servers start before any activity exists. QueryHelper.query is nulled so the signed-in
     * launch test can prove that the launch assigns a fresh one.
     */
    @Before
    fun setUp() {
        vision = VisionStandInServer.start()
        horoscope = HoroscopeStandInServer.start()
        // What an earlier test's screens still had queued runs before its user is signed out.
        TestSupport.idle()
        TestSupport.reset()
        QueryHelper.query = null
    }

    /**
     * Idling before closeAll lets work the test queued run while its screens are still open. The
     * servers stop last.
     */
    @After
    fun tearDown() {
        TestSupport.idle()
        TestSupport.closeAll()
        vision.stop()
        horoscope.stop()
    }

    /**
     * Launch routing has two cases: with nobody signed in, Home starts LoginActivity, and with a
     * signed-up account that has no seeded profile, it starts RegisterFormActivity.
     */
    @Test
    fun launchGateOpensLoginOrRegistrationForm() {
        val signedOut = TestSupport.launchMain()
        assertEquals(LoginActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component?.className)

        val uid = TestSupport.signUp("noprofile@mail.example")
        val noProfile = TestSupport.launchMain()
        assertEquals(RegisterFormActivity::class.java.name, shadowOf(noProfile).nextStartedActivity.component?.className)
        // The id is set on Shared.currentUser even though the profile form has not been filled in
        // yet.
        assertEquals(uid, Shared.currentUser.id)
    }

    @Test
    fun emailLoginClosesLoginAndHomeLoadsTheUser() {
        val uid = TestSupport.signUp("ravi@mail.example", "secret123")
        TestSupport.seedUser(uid, "firstName" to "Ravi")
        // Signing out after seeding makes the launch show the login screen, so the email login is
        // what loads the seeded name.
        FirebaseAuth.getInstance().signOut()
        val login = openLogin()

        val terms = login.findViewById<TextView>(R.id.termsPolicies)
        val text = terms.text as Spanned
        // Each UnderlineSpan is mapped back to the substring it covers, which pins the offsets the
        // terms sentence relies on.
        assertEquals(listOf("Terms of Use", "Privacy Policy"),
            text.getSpans(0, text.length, UnderlineSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        terms.performClick()
        assertEquals("https://policies.example/#termsOfUse", shadowOf(login).nextStartedActivity.dataString)

        login.findViewById<EditText>(R.id.email_text).setText("ravi@mail.example")
        login.findViewById<EditText>(R.id.password_text).setText("secret123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        TestSupport.idle()
        // Login finishes itself once sign-in succeeds. The profile is read afterwards, so its name
        // is polled rather than asserted at once.
        assertTrue(login.isFinishing)
        waitFor { Shared.currentUser.firstName == "Ravi" }
        assertEquals("Ravi", Shared.currentUser.firstName)
        assertEquals(uid, Shared.currentUser.id)
    }

    @Test
    fun facebookLoginResultSignsInThroughTheRegisteredCallback() {
        val login = openLogin()
        login.findViewById<LoginButton>(R.id.fb_login_button).performClick()
        // The button starts FacebookActivity for a result, and the test supplies that activity's
        // reply itself.
        val started = shadowOf(login).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, started.intent.component?.className)

        // What FacebookActivity hands back: the login request with a token for it.
        val request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        val token = AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1", listOf("email", "public_profile"),
            null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val resultClass = Class.forName("com.facebook.login.LoginClient\$Result")
        // createTokenResult is called reflectively with access forced on, so the class name,
        // method name and parameter types must match the Facebook SDK on the classpath.
        val create = resultClass.getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java).apply { isAccessible = true }
        val result = create.invoke(null, request, token) as Parcelable
        // The reply goes to login's onActivityResult under the result key the SDK reads. The title
        // asserts it goes through the registered callback, which then signs in to FirebaseAuth.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        TestSupport.idle()

        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(login.isFinishing)
    }

    @Test
    fun registerStepOneCreatesTheAccountAndOpensTheForm() {
        val login = openLogin()
        login.findViewById<View>(R.id.lnkRegister).performClick()
        val register = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        register.findViewById<EditText>(R.id.email_text).setText("new@mail.example")
        // Both password fields get the same value, so only the sign-in service's length rule can
        // refuse the attempt.
        fun submit(password: String) {
            register.findViewById<EditText>(R.id.password_text).setText(password)
            register.findViewById<EditText>(R.id.retype_password_text).setText(password)
            register.findViewById<View>(R.id.btnRegister).performClick()
            TestSupport.idle()
        }

        // The sign-in service refuses a password under 6 characters; the app says why.
        submit("abc")
        val refused = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog's texts are gathered by walking its whole view tree, and the assertion
        // message prints them all when the check fails.
        val texts = all(refused.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), "Error signing up!" in texts && texts.any { it.contains("at least 6 characters") })
        // A refused sign-up creates no account, so uid is still null before the valid retry.
        assertNull(FirebaseAuth.getInstance().uid)
        refused.dismiss()
        submit("secret123")

        // Success both starts the profile form and closes the register screen, and the new uid is
        // already on Shared.currentUser.
        assertEquals(RegisterFormActivity::class.java.name, shadowOf(register).nextStartedActivity.component?.className)
        assertTrue(register.isFinishing)
        assertNotNull(FirebaseAuth.getInstance().uid)
        assertEquals(FirebaseAuth.getInstance().uid, Shared.currentUser.id)
    }

    @Test
    fun registerFormSavesAProfileThatHomeReadsBack() {
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me.png")
        photo.parentFile!!.mkdirs()
        // A real image file is written for the album picker to offer; the saved profileImageUrl is
        // later checked to be a file URI of an existing file.
        photo.outputStream().use { Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uid = TestSupport.signUp("maya@mail.example")
        val main = TestSupport.launchMain()
        val form = Robolectric.buildActivity(RegisterFormActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Home's 5 s retry opens no second form while the user fills this one in.
        Thread.sleep(6000)
        // The sleep lets real time pass beyond the 5 s delay, and idle then runs whatever became
        // due; no started intent means no second form.
        TestSupport.idle()
        assertNull(shadowOf(main).nextStartedActivity)

        form.findViewById<EditText>(R.id.firstname_edit_text).setText("Maya")
        form.findViewById<EditText>(R.id.lastname_edit_text).setText("Rai")
        form.findViewById<EditText>(R.id.professon_edit_text).setText("Teacher")
        form.findViewById<EditText>(R.id.city_edit_text).setText("Pokhara")
        form.findViewById<EditText>(R.id.phone_edit_text).setText("9811111111")
        form.findViewById<View>(R.id.country_edit_text).performClick()
        TestSupport.idle()
        val countryDialog = ShadowDialog.getLatestDialog()
        find<EditText>(countryDialog.window!!.decorView).setText("Nepal")
        // Typing the name first filters the country list, so row 0 is the wanted country.
        find<ListView>(countryDialog.window!!.decorView).let { it.performItemClick(it, 0, 0) }
        TestSupport.idle()
        // Passing null keeps the wheel's initial value, which saves as Friends. Index 1 on the
        // gender wheel saves as Female.
        pickWheel(R.id.lookingfor_edit_text, form, null)
        pickWheel(R.id.gender_edit_text, form, 1)
        form.findViewById<View>(R.id.birthdate_edit_text).performClick()
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(1995, 0, 15) }
            .getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
        // The field shows month and day without leading zeros, while the saved dateOfBirth below
        // pads both to two digits.
        assertEquals("1/15/1995", form.findViewById<EditText>(R.id.birthdate_edit_text).text.toString())

        form.findViewById<View>(R.id.update_image_button).performClick()
        val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        find<GridView>(picker.window.decorView).let { it.performItemClick(it.getChildAt(0), 0, 0) }
        // The first grid cell is picked, then the text view whose text begins with Done confirms
        // the choice.
        find<TextView>(picker.window.decorView) { it.text.startsWith("Done") }.performClick()
        TestSupport.idle()

        form.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting finishes the form only after its save completes, hence the poll.
        waitFor { form.isFinishing }
        assertTrue(form.isFinishing)
        val saved = doc("users", uid)!!
        assertEquals("Maya", saved["firstName"])
        assertEquals("Rai", saved["lastName"])
        assertEquals("Nepal", saved["country"])
        assertEquals("Friends", saved["lookingFor"])
        assertEquals("Female", saved["sex"])
        assertEquals("01/15/1995", saved["dateOfBirth"])
        // rId is checked only against its range, since the form does not fix its value.
        assertTrue((saved["rId"] as Number).toInt() in 0..20)
        val url = saved["profileImageUrl"] as String
        assertTrue(url, url.startsWith("file:") && File(android.net.Uri.parse(url).path!!).isFile)
        // The picked image is the only url in imageUrls and is also the profile picture.
        assertEquals(listOf(url), saved["imageUrls"])

        // Home hears the registration, reads the saved profile back and starts the session.
        waitFor { doc("chatUsersList", uid) != null }
        assertNotNull(doc("chatUsersList", uid))
        assertEquals(uid, Shared.currentUser.id)
        assertEquals("Female", Shared.currentUser.sex)
        // The zodiac and the age are derived from the saved dateOfBirth, not entered on the form.
        assertEquals(Zodiac.capricorn, Shared.currentUser.zodiac)
        assertTrue(Shared.currentUser.getAgeFromDOB() > 25)
    }

    @Test
    fun signedInLaunchLoadsProfileListsLocationAndCounters() {
        val uid = TestSupport.signUp("asha@mail.example")
        // a is seeded false so the check below can show the launch sets it to true, next to on.
        TestSupport.seedUser(uid, "firstName" to "Asha", "sex" to "Female", "a" to false)
        // The android install counter starts at 0.0, so one first launch should make it 1.0.
        FirebaseFirestore.getInstance().collection("userCount").document("count").set(hashMapOf("android" to 0.0))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With location permission granted and a last known GPS fix, the launch writes that fix as
        // the l pair of the locations document.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 27.7; longitude = 85.3; time = 1000 })

        val main = TestSupport.launchMain()
        // Waits on the locations document, then checks the remaining writes of the launch.
        waitFor { doc("locations", uid) != null }

        // A complete profile opens neither the login screen nor the form.
        assertNull(shadowOf(main).nextStartedActivity)
        assertEquals("Asha", Shared.currentUser.firstName)
        assertEquals(uid, Shared.currentUser.id)
        assertEquals(true, doc("users", uid)!!["on"])
        assertEquals(true, doc("users", uid)!!["a"])
        assertEquals(1.0, doc("userCount", "count")!!["android"])
        assertEquals(listOf<String>(), doc("chatUsersList", uid)!!["chatList"])
        assertEquals(listOf<String>(), doc("loveFavList", uid)!!["loved"])
        assertEquals(listOf(27.7, 85.3), doc("locations", uid)!!["l"])
        assertEquals("f", doc("locations", uid)!!["s"])
        assertNotNull(QueryHelper.query)

        // A second sign-in of the same user counts the install no more.
        val broadcasts = LocalBroadcastManager.getInstance(app)
        broadcasts.sendBroadcast(Intent(Constants.didUserLoggedOut))
        TestSupport.idle()
        // The logout broadcast clears the in-memory user without any screen change.
        assertEquals("", Shared.currentUser.firstName)
        broadcasts.sendBroadcast(Intent(Constants.didUserLoggedIn))
        waitFor { Shared.currentUser.firstName == "Asha" }
        assertEquals("Asha", Shared.currentUser.firstName)
        // The counter stays at 1.0 after the second sign-in.
        assertEquals(1.0, doc("userCount", "count")!!["android"])
    }

    @Test
    fun logOutFromSettingsThenTheNextUserSignsInAndSeesOnlyTheirOwn() {
        // Seconds since the epoch as a Double, used as ts for the seeded chats and notifs.
        val now = System.currentTimeMillis() / 1000.0
        val kiran = TestSupport.signUp("kiran@mail.example")
        val uid = TestSupport.signUp("leela@mail.example")
        // Each user gets a partner with a chat and an unread love notif. Every later list must
        // show only the signed-in user's partner.
        for ((user, name, partner) in listOf(Triple(uid, "Leela", "Carl"), Triple(kiran, "Kiran", "Dan"))) {
            TestSupport.seedUser(user, "firstName" to name)
            TestSupport.seedUser(partner, "firstName" to partner, "lastName" to "X")
            ChatFixture.chatList(user)
            ChatFixture.chatList(partner)
            ChatFixture.seedChat(user, partner, partner, "Hi $name", read = false, ts = now)
            FirebaseFirestore.getInstance().collection("notifs").document(user).collection("notifs").document("n")
                .set(mapOf("t" to "love", "by" to partner, "n" to partner, "r" to false, "ts" to now))
        }
        // The last account created by signUp is the one this launch loads, as the poll on its
        // seeded name shows.
        val home = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java)).setup()
        val main = home.get()
        waitFor { Shared.currentUser.firstName == "Leela" }
        val chats = ChatFixture.openMessagesTab(main)
        assertEquals(listOf("Carl X"), ChatFixture.rowNames(chats))
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_profile
        TestSupport.idle()
        main.findViewById<FloatingActionButton>(R.id.floating_settings_button).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Home is paused and stopped, as when settings covers it.
        home.pause().stop()
        val list = settings.findViewById<ListView>(R.id.settingsListView)
        // Row 6 is taken as the log-out row. getView supplies the view argument that
        // performItemClick needs.
        list.performItemClick(list.adapter.getView(6, null, list), 6, 6)
        TestSupport.idle()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        TestSupport.idle()

        // After confirming, the auth user and Shared.currentUser.id are both cleared.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals("", Shared.currentUser.id)
        val back = shadowOf(settings).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        // The flag check covers Home being restarted with CLEAR_TOP rather than stacked again.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        // CLEAR_TOP finishes the old Home screen, and a new one starts.
        home.destroy()
        val again = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java, back)).setup().get()
        TestSupport.idle()
        // The restarted Home finds no user and starts the login screen, so the second account
        // signs in through the same email path.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(again).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.email_text).setText("kiran@mail.example")
        login.findViewById<EditText>(R.id.password_text).setText("secret123")
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { Shared.currentUser.firstName == "Kiran" }
        assertEquals(kiran, Shared.currentUser.id)

        again.findViewById<View>(R.id.notif_button).performClick()
        // The notifs screen is built from the intent the bell button started.
        val notifs = ChatFixture.build(NotifsActivity::class.java, ChatFixture.started(again, NotifsActivity::class.java)!!)
        val notifList = notifs.findViewById<ListView>(R.id.notifsListView)
        ChatFixture.waitFor(notifs) { notifList.childCount > 0 }
        assertEquals(listOf("Dan just loved your profile!"),
            (0 until notifList.childCount).map { notifList.getChildAt(it).findViewById<TextView>(R.id.notif_textview).text.toString() })
        // The messages tab of the same Home now lists only the second user's chat partner.
        assertEquals(listOf("Dan X"), ChatFixture.rowNames(ChatFixture.openMessagesTab(again)))
    }

    /**
     * Every login test enters the login screen through Home's launch routing rather than starting
     * it directly.
     */
    private fun openLogin(): LoginActivity {
        val main = TestSupport.launchMain()
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestSupport.idle()
        return login
    }

    /** Opens a wheel picker from its field, turns the wheel to [index] (null: leaves it untouched) and presses Ok. */
    private fun pickWheel(fieldId: Int, form: Activity, index: Int?) {
        // Each wheel opens an AlertDialog holding a NumberPicker, and Ok writes the chosen value
        // into the field.
        form.findViewById<View>(fieldId).performClick()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        index?.let { find<NumberPicker>(dialog.window!!.decorView).value = it }
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    /**
     * Returns the first view of type T in pre-order that passes test. It throws
     * NoSuchElementException when none matches.
     */
    private inline fun <reified T : View> find(root: View, noinline test: (T) -> Boolean = { true }): T =
        all(root).filterIsInstance<T>().first(test)

    /**
     * Lists v followed by each child subtree in order, giving a depth-first, pre-order walk of the
     * whole tree.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun doc(collection: String, id: String): Map<String, Any>? {
        // get() only starts the read. The idle that follows lets the task complete before result
        // is read.
        val task = FirebaseFirestore.getInstance().collection(collection).document(id).get()
        TestSupport.idle()
        // data is null when the document does not exist. result throws if the task failed or is
        // still incomplete.
        return task.result?.data
    }

    /**
     * Checks the condition before each 50 ms sleep, idling between checks. It returns at once when
     * the condition already holds and gives up after about 5000 ms.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            TestSupport.idle()
        }
    }
}
