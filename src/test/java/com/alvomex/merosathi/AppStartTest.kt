/*
 * Starts the app under Robolectric the way the launcher does. It follows the signed-out path from
 * MainActivity to LoginActivity and saves a screenshot of the login screen. The Vision and
 * Horoscope servers run for that test and are stopped in finally, even when an assertion fails. A
 * second test checks that destroying MainActivity leaves the process lifecycle's observer count
 * unchanged.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.ui.loginRegister.LoginActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.servers.HoroscopeStandInServer
import standin.servers.VisionStandInServer
import java.io.File

/** The README's start command: the app from its launcher intent, with the stand-in servers up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun signedOutStartShowsTheLoginScreen() {
        val vision = VisionStandInServer.start()
        val horoscope = HoroscopeStandInServer.start()
        try {
            FirebaseAuth.getInstance().signOut()
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // The !! fails the test if the package declares no launcher entry.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(main.findViewById<BottomNavigationView>(R.id.nav_view))

            // With no user signed in, MainActivity must start LoginActivity; that intent is then
            // used to build the login screen.
            val next = shadowOf(main).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, next.component?.className)
            val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            screenshot(login, "start")
        } finally {
            vision.stop()
            horoscope.stop()
        }
    }

    @Test
    fun aDestroyedMainScreenStopsObservingTheApp() {
        FirebaseAuth.getInstance().signOut()
        // The cast exposes observerCount; an observer still registered after destroy would leave
        // the count higher than before.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val before = lifecycle.observerCount
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertEquals(before, lifecycle.observerCount)
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // coerceAtLeast(1) is needed because createBitmap rejects a zero width or height, which a
        // decor view that was never laid out reports.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // A relative path, so the PNG lands under the working directory of the test run.
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
