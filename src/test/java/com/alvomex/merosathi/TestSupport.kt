package com.alvomex.merosathi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** Seeding through the stand-ins' public API (the calls the app makes), looper idling, screenshots. */
object TestSupport {

    /** The stores and the signed-in user start empty (they live as long as the JVM). */
    fun reset() {
        // An earlier test's screens stay registered in the process-wide broadcast manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager::class.java, "mInstance", null)
        FirebaseFirestore.getInstance().clearPersistence()
        FirebaseAuth.getInstance().signOut()
        Shared.currentUser = MSUser()
    }

    /** Runs what is queued on the main looper (task results, listeners), a few rounds deep. */
    fun idle(rounds: Int = 5) {
        repeat(rounds) { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Creates an account (which signs it in) and returns its uid. */
    fun signUp(email: String, password: String = "secret123"): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        idle()
        return FirebaseAuth.getInstance().uid!!
    }

    /** A users/{uid} document with the fields MSUser reads; `fields` override the defaults. */
    fun seedUser(uid: String, vararg fields: Pair<String, Any>): Map<String, Any> {
        val data = hashMapOf<String, Any>(
            "email" to "$uid@mail.example", "admin" to false, "firstName" to "User$uid", "lastName" to "Test",
            "dateOfBirth" to "01/15/1995", "sex" to "Male", "country" to "Nepal", "city" to "Kathmandu",
            "phone" to "9800000000", "lookingFor" to "Friends", "profileImageUrl" to "file:///none/photo.jpg", "aboutMe" to "Hello",
            "profession" to "Engineer", "loveCount" to 0.0, "pushToken" to "", "badgeCount" to 0.0,
            "hideAge" to false, "rId" to 0, "a" to true)
        data.putAll(fields)
        FirebaseFirestore.getInstance().collection("users").document(uid).set(data)
        idle()
        return data
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /** Keeps the controller so that closeAll ends the activity with its test. */
    fun <T : Activity> open(controller: ActivityController<T>): ActivityController<T> = controller.also { opened.add(it) }

    /** Destroys what the test opened: Home's timers and listeners would otherwise act in the next test. */
    fun closeAll() {
        opened.forEach { it.close() }
        opened.clear()
    }

    /** The app from its launcher activity, as the launcher starts it. */
    fun launchMain(): MainActivity {
        val main = open(Robolectric.buildActivity(MainActivity::class.java)).setup().get()
        idle()
        return main
    }

    fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
