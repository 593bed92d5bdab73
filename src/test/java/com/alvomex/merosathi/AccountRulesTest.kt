/*
 * Drives the sign-in, registration and profile-form screens under Robolectric and checks what each
 * one shows and stores when input is rejected or a remote call fails. Each test creates the
 * accounts it needs through TestSupport, builds the activity, fills its EditTexts and clicks
 * submit through submitLogin, submitRegister or submitForm. All three of these go through
 * clickAndReadDialog, which returns the visible texts of the dialog the click raised. Tests then
 * check that the screen stayed open, that no user is signed in and that nothing was started or
 * written. The photo test is the exception: a failed scan still saves the other profile details.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Environment
import android.widget.GridView
import androidx.test.core.app.ApplicationProvider
import com.yanzhenjie.album.AlbumPickerActivity
import org.robolectric.annotation.GraphicsMode
import standin.servers.VisionStandInServer
import java.io.File
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.loginRegister.LoginActivity
import com.alvomex.merosathi.ui.loginRegister.RegisterActivity
import com.alvomex.merosathi.ui.loginRegister.RegisterFormActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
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
import org.robolectric.shadows.ShadowDialog

/** The checks the sign-in and registration screens make before and after asking the Auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    @Test
    fun loginRejectsEmptyFieldsWrongCredentialsAndANullFacebookToken() {
        // The account exists but is signed out, so LoginActivity starts with no current user, and
        // the assertNull checks below show that no attempt signed anyone in.
        TestSupport.signUp("sita@mail.example", "secret123")
        FirebaseAuth.getInstance().signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        // Only the title is compared; an empty password has to be caught before any sign-in call
        // is made.
        assertEquals("Empty field Detected", submitLogin(login, "sita@mail.example", "")[0])
        // A wrong password on a real account gives exactly two texts, the title and then the
        // message.
        assertEquals(listOf("Authentication failed.", "Please re-enter your correct email, password and try again!"),
            submitLogin(login, "sita@mail.example", "wrong"))
        // An unknown email gets the same title as a wrong password.
        assertEquals("Authentication failed.", submitLogin(login, "nobody@mail.example", "secret123")[0])
        assertFalse(login.isFinishing)
        // After each failure the screen stays open and the login button is enabled again, so the
        // user can retry.
        assertTrue(login.findViewById<View>(R.id.btnLogin).isEnabled)
        assertNull(FirebaseAuth.getInstance().currentUser)

        // A null Facebook token must neither sign anyone in nor close the screen; idling first
        // lets any queued callbacks run before the checks.
        login.handleFacebookAccessToken(null)
        TestSupport.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(login.isFinishing)
    }

    @Test
    fun registerRejectsEmptyFieldsDifferentPasswordsAndAUsedEmail() {
        // The address is registered before the screen opens, so the last submit below runs into
        // the already-in-use error.
        TestSupport.signUp("used@mail.example")
        FirebaseAuth.getInstance().signOut()
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

        assertEquals("Empty field Detected", submitRegister(register, "a@mail.example", "secret123", "")[0])
        // The two passwords differ by one character; the mismatch must be reported even though
        // neither field is empty.
        assertEquals("Password does not match!", submitRegister(register, "a@mail.example", "secret123", "secret124")[0])
        assertEquals(listOf("Error signing up!", "The email address is already in use by another account."),
            submitRegister(register, "used@mail.example", "secret123", "secret123"))
        // None of the three attempts may start another activity, and since the test signed out
        // first, a null user means no attempt created a session.
        assertNull(shadowOf(register).nextStartedActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun formListsEveryInvalidFieldAndSavesNothing() {
        val uid = TestSupport.signUp("form@mail.example")
        // Points the form at the new account through Shared.currentUser.id; the store check at the
        // end reads the same uid.
        Shared.currentUser.id = uid
        val form = Robolectric.buildActivity(RegisterFormActivity::class.java).setup().get()

        // With every field blank, the message has one newline-ended line per empty field, in this
        // order: first name, last name, country, looking for, gender, birthdate.
        assertEquals(listOf("Invalid input", "First name can not be empty!\nLast name can not be empty!\n" +
                "Country field can not be empty!\nLooking for field can not be empty!\nGender field can not be empty!\n" +
                "Birthdate field can not be empty!\n"), submitForm(form, "", ""))
        // Once these four fields are filled, only name problems remain in the messages that
        // follow.
        form.findViewById<EditText>(R.id.country_edit_text).setText("Nepal")
        form.findViewById<EditText>(R.id.lookingfor_edit_text).setText("Friends")
        form.findViewById<EditText>(R.id.gender_edit_text).setText("Male")
        form.findViewById<EditText>(R.id.birthdate_edit_text).setText("1/15/1995")
        // Digits in both names give two lines; index 1 of the result is the message, after the
        // title.
        assertEquals("First name can not have numbers!\nLast name can not have numbers!\n", submitForm(form, "Ram1", "K2")[1])
        // A two-letter first name adds a line, while the three-letter last name adds none.
        assertEquals("First name is too short!\n", submitForm(form, "Al", "Rai")[1])
        assertTrue(form.findViewById<View>(R.id.btnSubmit).isEnabled)
        assertFalse(form.isFinishing)
        // After the rejected submits, no users document exists under this uid.
        val saved = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        TestSupport.idle()
        assertFalse(saved.result!!.exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoThatCannotBeScannedIsSkippedAndTheRestSaved() {
        // A Vision address where nothing answers any more: the scan fails.
        val gone = VisionStandInServer.start().apply { stop() }.url
        // Gives the scan the dead address under the property name that
        // VisionStandInServer.PROPERTY holds.
        System.setProperty(VisionStandInServer.PROPERTY, gone)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The image goes into the app's external Pictures folder, creating the folder first; the
        // picker below selects the first item it lists.
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me.png").apply { parentFile!!.mkdirs() }
        // A blank 40 by 40 ARGB bitmap, written as a PNG at quality 100.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uid = TestSupport.signUp("noscan@mail.example")
        Shared.currentUser.id = uid
        val form = Robolectric.buildActivity(RegisterFormActivity::class.java).setup().get()
        form.findViewById<View>(R.id.edit_profile_image).performClick()
        // The picker is built from the intent the profile-image click started, so it gets that
        // intent's extras.
        val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(form).nextStartedActivity).setup().get()
        all(picker.window.decorView).filterIsInstance<GridView>().first().performItemClick(null, 0, 0)
        // Grid item 0 selects the photo; the first TextView whose text starts with "Done" confirms
        // the choice.
        all(picker.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Done") }.performClick()
        for ((id, text) in listOf(R.id.country_edit_text to "Nepal", R.id.lookingfor_edit_text to "Dates",
                R.id.gender_edit_text to "Male", R.id.birthdate_edit_text to "3/25/1990")) {
            form.findViewById<EditText>(id).setText(text)
        }
        // Valid names complete the form, so this submit gets past validation and on to the photo
        // scan.
        submitForm(form, "Hari", "Thapa")

        // Polls for up to 5000 ms. Each round sleeps 50 ms so real threads can advance, then idles
        // so main-thread callbacks run, until the form finishes.
        val end = System.currentTimeMillis() + 5000
        while (!form.isFinishing && System.currentTimeMillis() < end) { Thread.sleep(50); TestSupport.idle() }
        // ShadowDialog is not reset here, so the latest dialog is the last one shown, which must
        // be the scan-failure notice.
        assertEquals(listOf("Error scanning profile pic", "Skipping photo upload and saving rest of the details!!"),
            texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isNotEmpty() })
        assertTrue(form.isFinishing)
        val saved = FirebaseFirestore.getInstance().collection("users").document(uid).get()
        TestSupport.idle()
        assertEquals("Hari", saved.result!!.data!!["firstName"])
        // An empty profileImageUrl next to a saved first name shows the photo was skipped and the
        // rest kept.
        assertEquals("", saved.result!!.data!!["profileImageUrl"])
    }

    /**
     * Flattens the view tree depth-first, each parent before its children, and includes hidden
     * views, unlike texts.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    private fun submitLogin(login: Activity, email: String, password: String): List<String> {
        login.findViewById<EditText>(R.id.email_text).setText(email)
        login.findViewById<EditText>(R.id.password_text).setText(password)
        return clickAndReadDialog(login, R.id.btnLogin)
    }

    private fun submitRegister(register: Activity, email: String, password: String, again: String): List<String> {
        register.findViewById<EditText>(R.id.email_text).setText(email)
        register.findViewById<EditText>(R.id.password_text).setText(password)
        register.findViewById<EditText>(R.id.retype_password_text).setText(again)
        return clickAndReadDialog(register, R.id.btnRegister)
    }

    private fun submitForm(form: Activity, first: String, last: String): List<String> {
        form.findViewById<EditText>(R.id.firstname_edit_text).setText(first)
        form.findViewById<EditText>(R.id.lastname_edit_text).setText(last)
        return clickAndReadDialog(form, R.id.btnSubmit)
    }

    /** Clicks the button and returns the texts of the dialog it shows (title, then message). */
    private fun clickAndReadDialog(activity: Activity, buttonId: Int): List<String> {
        // After the reset, a click that shows no dialog leaves getLatestDialog null, so the method
        // returns an empty list.
        ShadowDialog.reset()
        activity.findViewById<View>(buttonId).performClick()
        TestSupport.idle()
        val dialog = ShadowDialog.getLatestDialog() ?: return emptyList()
        // Dismissing the dialog means the next submit starts without it still on screen.
        dialog.dismiss()
        return texts(dialog.window!!.decorView).filter { it.isNotEmpty() }
    }

    /**
     * Walks depth-first and skips non-visible subtrees, so a hidden title view drops out. Buttons
     * are TextViews too, so any visible button label would also be included.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
