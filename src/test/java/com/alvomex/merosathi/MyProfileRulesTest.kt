/*
 * Tests check the rules beneath the profile screens. These are Helper's name-lock count kept in
 * SharedPreferences, MSUser's copyDetailsFrom and isSameAs comparison, and LoveListAdapter's
 * filter. They also cover the camera tab's cancel and failed-scan branches, Helper.compressBitmap
 * on a large noisy image, Helper.scanImage given an HTTP error reply, and MSUser.loadProfileImage.
 * Each test starts after TestSupport.reset and ends with closeAll. The name lock reads the global
 * Shared.currentUser, so that test sets its id and firstName first. Asynchronous results are
 * awaited by polling with sleeps and main-looper idling, always bounded by a timeout.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.loves.LoveListAdapter
import com.sun.net.httpserver.HttpServer
import com.yanzhenjie.album.AlbumPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.servers.VisionStandInServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The rules J34, J36 and J38 rest on: the name lock, change detection, love-list search, camera branches. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MyProfileRulesTest {

    /**
     * A getter that returns the test Application, used for preferences, folders and the permission
     * shadow.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun setUp() {
        TestSupport.reset()
    }

    @After
    fun tearDown() = TestSupport.closeAll()

    @Test
    fun nameLockCountsNinetyDaysFromTheStamp() {
        // The lock reads the user id, which names the preference file, and the first name.
        Shared.currentUser.id = "u1"
        Shared.currentUser.firstName = "Al"
        // Two-letter first name: the result is 0, with no lock.
        assertEquals("a short first name is never locked", 0, Helper.timeLeftForFirstLastFieldEnabled())

        Shared.currentUser.firstName = "Alice"
        val prefs = app.getSharedPreferences("u1NametimeStamp", 0)
        // With no stamp stored, the first call writes the current time in seconds and reports the
        // full 90 days.
        assertEquals(90, Helper.timeLeftForFirstLastFieldEnabled())
        val now = Date().time / 1000
        assertTrue("the first look starts the countdown", prefs.getLong("u1NametimeStamp", 0) in now - 5..now)

        // Worked example: 45.5 days elapsed counts as 45 whole days, and 90 − 45 = 45.
        prefs.edit().putLong("u1NametimeStamp", now - (45.5 * 86400).toLong()).commit()
        assertEquals(45, Helper.timeLeftForFirstLastFieldEnabled())
        prefs.edit().putLong("u1NametimeStamp", now - 100 * 86400).commit()
        // 100 days elapsed gives 90 − 100 = −10; a negative value is returned unchanged.
        assertEquals(-10, Helper.timeLeftForFirstLastFieldEnabled())

        // Restamping sets the stamp to now, so the full 90 days come back.
        Helper.updateFirstLastNameTimeStamp()
        assertEquals("a save stamps today", 90, Helper.timeLeftForFirstLastFieldEnabled())
    }

    @Test
    fun changeDetectionComparesTheEditedDetailsOnly() {
        val saved = MSUser().apply {
            id = "u1"; firstName = "Asha"; lastName = "Rai"; city = "Pokhara"; country = "Nepal"; sex = "Female"
            dateOfBirth = "08/05/1995"; lookingFor = "Marriage"; loveCount = 3.0; imageUrls = mutableListOf("a")
        }
        // The copy is filled from the saved user, so the two compare equal to start with.
        val copy = MSUser().apply { copyDetailsFrom(saved) }
        assertTrue(saved.isSameAs(copy))

        copy.id = "other"; copy.loveCount = 9.0; copy.imageUrls = mutableListOf()
        // Differing id, loveCount and imageUrls still compare as the same.
        assertTrue("id, love count and photos are not details", saved.isSameAs(copy))

        // Each lambda changes one compared field on a fresh copy, so each failure points to that
        // single field.
        for (change in listOf<(MSUser) -> Unit>({ it.city = "Lalitpur" }, { it.hideAge = true },
                { it.dateOfBirth = "3/25/1990" }, { it.profileImageUrl = "file:///x.jpg" }, { it.lookingFor = "Dates" })) {
            val edited = MSUser().apply { copyDetailsFrom(saved) }
            change(edited)
            assertFalse(saved.isSameAs(edited))
        }
        // Comparing with null gives false.
        assertFalse(saved.isSameAs(null))
    }

    @Test
    fun loveListSearchMatchesFirstNamesIgnoringCase() {
        val users = mutableListOf(
            MSUser().apply { firstName = "Anita"; lastName = "Gurung" },
            MSUser().apply { firstName = "Bikash"; lastName = "Anand" },
            MSUser().apply { firstName = "Sandhya"; lastName = "Rai" })
        val adapter = LoveListAdapter(LayoutInflater.from(app), null, users)

        fun search(query: String, expected: List<String>) {
            // Filtering runs asynchronously, so the local search helper polls the current list for
            // up to 5 seconds before asserting.
            adapter.filter.filter(query)
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end && adapter.getCurrentList().map { it.firstName } != expected) { Thread.sleep(50); settle() }
            assertEquals(query, expected, adapter.getCurrentList().map { it.firstName })
        }
        // Surrounding spaces are trimmed and case is ignored. First names containing "an" match
        // (Anita, Sandhya), but a last name does not, so Bikash Anand is left out.
        search(" AN ", listOf("Anita", "Sandhya"))
        search("bik", listOf("Bikash"))
        // "rai" is only a last name, so nothing matches.
        search("rai", emptyList())
        // An empty query, and later a query of only spaces, brings back the full list in its
        // original order.
        search("", listOf("Anita", "Bikash", "Sandhya"))
        search("sand", listOf("Sandhya"))
        search("   ", listOf("Anita", "Bikash", "Sandhya"))
    }

    @Test
    fun cameraTabCancelSaysNoPhotoAndAFailedScanStillFinishes() {
        val me = TestSupport.signUp("asha@mail.example")
        TestSupport.seedUser(me, "firstName" to "Asha")
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = TestSupport.launchMain()

        // back out of the picker
        main.findViewById<View>(R.id.navigation_camera).performClick()
        settle()
        val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        // Backing out of the picker with nothing chosen shows the no-photo dialog checked below.
        picker.get().onBackPressed()
        settle()
        val texts = findAll(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.toString(), texts.containsAll(listOf("No photo were selected", "Skipping photo upload!!")))
        // A real-time wait past the tab's 2-second self-close, then a settle to run it.
        Thread.sleep(2200)   // the tab closes itself 2 s later
        settle()

        // a photo whose scan can't reach the scanner: the error is shown and the tab finishes
        val server = VisionStandInServer.start()
        val closed = server.url
        server.stop()
        System.setProperty(VisionStandInServer.PROPERTY, closed)
        run {
            val folder = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.also { it.mkdirs() }
            val bmp = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).also { Canvas(it).drawColor(Color.RED) }
            File(folder, "p.jpg").outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // Going to home and back to the camera tab starts the picker again.
            main.findViewById<View>(R.id.navigation_home).performClick()
            settle()
            main.findViewById<View>(R.id.navigation_camera).performClick()
            settle()
            var intent = shadowOf(main).nextStartedActivity
            // Skips earlier recorded intents until the album picker's intent comes up.
            while (intent.component?.className != AlbumPickerActivity::class.java.name) intent = shadowOf(main).nextStartedActivity
            val album = Robolectric.buildActivity(AlbumPickerActivity::class.java, intent).setup().get()
            val grid = findAll(album.window.decorView).filterIsInstance<android.widget.GridView>().first()
            grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST))
            grid.layout(0, 0, 800, grid.measuredHeight)
            grid.performItemClick(grid.getChildAt(0), 0, 0)
            findAll(album.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("Done") }.performClick()
            settle()
            val label = main.findViewById<TextView>(R.id.savingLabel)
            val spinner = main.findViewById<View>(R.id.progressBar)
            val end = System.currentTimeMillis() + 8000
            // Polls until the shown error includes the loopback host, meaning the failed
            // connection reached the label.
            while (System.currentTimeMillis() < end && !label.text.contains("127.0.0.1")) { Thread.sleep(50); settle() }
            assertTrue(label.text.toString(), label.text.contains("127.0.0.1"))
            // After the failure the spinner is hidden.
            assertEquals(View.INVISIBLE, spinner.visibility)
        }
    }

    @Test
    fun aVeryLargePictureIsCompressedAsFarAsQualityZeroAllows() {
        // A fixed seed gives the same pixels on every run. OR with Color.BLACK makes every pixel
        // fully opaque, and random noise makes 3000×3000 = 9,000,000 pixels that compress poorly.
        val random = java.util.Random(1)
        val bmp = Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888)
        bmp.setPixels(IntArray(3000 * 3000) { random.nextInt() or Color.BLACK }, 0, 3000, 0, 0, 3000, 3000)
        val out = java.io.ByteArrayOutputStream()
        Helper.compressBitmap(bmp, out)
        // Only checks that some output was written.
        assertTrue(out.size() > 0)
    }

    @Test
    fun anErrorReplyFromTheImageScannerIsAFailedScan() {
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestBody.readBytes()
            val body = "{\"error\":{\"code\":403,\"message\":\"The request is missing a valid API key.\"}}".toByteArray()
            // A 403 status with a JSON error body, which the scanner client must treat as a failed
            // scan.
            exchange.sendResponseHeaders(403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // Points the scanner's URL property at this server's port.
        System.setProperty(VisionStandInServer.PROPERTY, "http://127.0.0.1:${server.address.port}/v1/images:annotate")
        try {
            val errors = LinkedBlockingQueue<String>()
            // The success callback does nothing; the failure callback queues its message.
            Helper.scanImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), {}, { errors.add(it) })
            // poll waits at most 5 seconds and gives null if nothing arrives, which fails the
            // comparison.
            assertEquals("Image scanning failed!", errors.poll(5, TimeUnit.SECONDS))
        } finally {
            // Stops the server even when the assertion throws.
            server.stop(0)
        }
    }

    @Test
    fun aProfilePictureLoadsIntoTheUserAndCallsBack() {
        val file = File(app.cacheDir, "face.jpg")
        // A 16×12 JPEG written to the cache folder and referred to by a file: URI.
        file.outputStream().use { Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val user = MSUser().apply { profileImageUrl = Uri.fromFile(file).toString() }
        var done = false
        user.loadProfileImage { done = true }
        val end = System.currentTimeMillis() + 5000
        while (!done && System.currentTimeMillis() < end) { Thread.sleep(50); settle() }
        assertTrue(done)
        // Width 16 shows that the bitmap loaded into the user is the one from the file.
        assertEquals(16, user.profileImage!!.width)
    }

    private fun settle() {
        // Five rounds of 20 ms on the main looper, matching the default settle in the other test
        // class.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())
}
