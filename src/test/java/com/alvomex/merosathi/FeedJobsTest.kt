/*
 * Drives the feed through its user-facing jobs under Robolectric: browsing posts newest first with
 * reaction counts and captions, posting a photo through the album picker, toggling roses and
 * fires, opening who reacted from a notification, and ignoring taps that cannot apply. FeedSteps
 * seeds Firestore the way the app writes posts and reactions, and it opens the feed from Home. The
 * test class builds on Steps for the signed-in uid (me), the base time t0 and settling. Each test
 * starts from resetFeed and ends by stopping servers. A few tests bind adapters by hand to check
 * that a reused cell keeps the data of its latest binding.
 */
package com.alvomex.merosathi

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.feed.Feed
import com.alvomex.merosathi.ui.feed.FeedActivity
import com.alvomex.merosathi.ui.feed.FeedDetailActivity
import com.alvomex.merosathi.ui.feed.FeedDetailAdapter
import com.alvomex.merosathi.ui.feed.FeedGridAdapter
import com.alvomex.merosathi.ui.feed.NewFeedActivity
import com.alvomex.merosathi.ui.feed.RoseFireSenders
import com.alvomex.merosathi.ui.feed.SharedFeed
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.Notifs
import com.alvomex.merosathi.ui.notifs.NotifsActivity
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.google.firebase.firestore.Query
import com.yanzhenjie.album.AlbumPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.servers.VisionStandInServer
import unnamed.Constants
import java.io.File

/** Shared feed steps: posts seeded as the app writes them, the feed opened from Home, its cells. */
internal object FeedSteps {
    /**
     * Text colour of a count that the current user has added to; a count without the user's
     * reaction shows in another colour.
     */
    val highlight = Color.parseColor("#0a9bf5")

    fun resetFeed() {
        // SharedFeed outlives a single test, so its list, paging snapshot and notification post
        // are cleared, and its query is rebuilt: newest ts first, limited to queryLimit.
        Steps.resetShared()
        SharedFeed.feeds.clear()
        SharedFeed.lastSnapshot = null
        SharedFeed.notifFeed = null
        SharedFeed.query = Steps.db.collection(Constants.feedsRef).orderBy("ts", Query.Direction.DESCENDING).limit(SharedFeed.queryLimit)
    }

    /** A small picture file and its file: URL. */
    fun picture(folder: File?, name: String): String {
        val file = File(folder, name)
        file.parentFile?.mkdirs()
        // A 64 × 48 bitmap in one flat colour, written as JPEG at quality 90, gives the image
        // loaders a real file to decode.
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The file: URL is the value stored in imageUrls or profileImageUrl, so pictures load from
        // local disk.
        return Uri.fromFile(file).toString()
    }

    /**
     * Writes one post document: a single picture in imageUrls, the ts that orders the feed, the
     * author uid in by, the type, and any extra fields such as info for a caption.
     */
    fun post(id: String, by: String, ts: Double, type: String = "image", vararg extra: Pair<String, Any>) {
        val url = picture(ApplicationProvider.getApplicationContext<Application>().cacheDir, "$id.jpg")
        Steps.db.collection(Constants.feedsRef).document(id).set(hashMapOf("imageUrls" to listOf(url), "ts" to ts, "by" to by, "type" to type, *extra))
    }

    fun reactions(feedId: String, vararg senders: Pair<String, List<String>>) {
        // One roseCount document per post, keyed by the post id, maps r (roses) and f (fires) to
        // the uids that sent them, as the toggle test confirms.
        Steps.db.collection(Constants.roseCountRef).document(feedId).set(hashMapOf(*senders))
    }

    fun openFeed(main: MainActivity) = Steps.tapToOpen(main, main.findViewById(R.id.feed_button), FeedActivity::class.java)

    fun cells(feed: android.app.Activity, height: Int = 6000) = Steps.rows(feed, R.id.feed_recyler_view, height)
}

/** J29–J32: browse the feed, post a photo, send a rose or fire, see who reacted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1600dp")
class FeedJobsTest {
    /**
     * A caption made of twelve repeated sentences; the test checks that both the cell and the
     * caption dialog show it in full.
     */
    private val longCaption = "A long walk around the lake at dawn, " .repeat(12).trim()

    @Before
    fun setUp() = FeedSteps.resetFeed()

    @After
    fun tearDown() = Steps.stopServers()

    @Test
    fun browseFeedNewestFirstWithReactionsCaptionAndAuthor() = with(Steps) {
        val main = home()
        FeedSteps.post("p1", "bina", t0, "image", "info" to longCaption)
        // p2 is 60 seconds newer than p1, so p2 is cells[0], and p1 with its caption is cells[1].
        FeedSteps.post("p2", "bina", t0 + 60)
        // Roses come from me and fires from carl, so the rose count is highlighted and the fire
        // count is not.
        FeedSteps.reactions("p2", "r" to listOf(me), "f" to listOf("carl"))
        val feed = FeedSteps.openFeed(main).get()

        val cells = FeedSteps.cells(feed)
        assertEquals(2, cells.size)
        assertEquals("Bina Test", cells[0].text(R.id.feed_name_detail))
        // p2 has no info field, so its cell shows the default caption.
        assertEquals("Added a new picture", cells[0].text(R.id.feed_caption))
        assertTrue(cells[0].text(R.id.feed_time_stamp).isNotEmpty())
        assertNotNull(cells[0].findViewById<ImageView>(R.id.feed_cell_image).drawable)
        val roses = cells[0].findViewById<TextView>(R.id.rose_count)
        val fires = cells[0].findViewById<TextView>(R.id.fire_count)
        assertEquals("1" to FeedSteps.highlight, roses.text.toString() to roses.currentTextColor)
        assertEquals("1", fires.text.toString())
        assertTrue(fires.currentTextColor != FeedSteps.highlight)
        assertEquals(longCaption, cells[1].text(R.id.feed_caption))

        val caption = cells[1].findViewById<TextView>(R.id.feed_caption)
        // Tapping a caption opens a dialog with the full text followed by an emoji.
        caption.performClick()
        settle()
        assertTrue(dialogTexts().contains("$longCaption 😍"))

        // Tapping the author picture opens the profile with activityContext Feed and makes the
        // author the displayed user.
        val profile = tapToStart(feed, cells[0].findViewById(R.id.feed_user_image), MatchProfileActivity::class.java)
        assertEquals("Feed", profile.getStringExtra("activityContext"))
        assertEquals("bina", Shared.currentUser.displayUser?.id)
    }

    @Test
    fun postPhotoScansUploadsAndShowsItOnTop() = with(Steps) {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        val vision = VisionStandInServer.start()
        try {
            val main = home()
            FeedSteps.post("p1", "bina", t0)
            val app = ApplicationProvider.getApplicationContext<Application>()
            // The picture goes into the app's external Pictures folder, and read permission is
            // granted, for the album picker's grid whose first item is tapped below.
            FeedSteps.picture(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "lake.jpg")
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            val feedController = FeedSteps.openFeed(main)
            val feed = feedController.get()
            // Drains the activities already started, so the next one read is the one from the
            // add_feed menu item.
            while (shadowOf(feed).nextStartedActivity != null) Unit
            shadowOf(feed).clickMenuItem(R.id.add_feed)
            // The feed is paused and stopped while NewFeedActivity is in front; it is restarted
            // later to check that it shows the new post.
            feedController.pause().stop()
            val newFeed = Robolectric.buildActivity(NewFeedActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
            settle()

            // NewFeedActivity starts the picker; picking item 0 and tapping Done hands the image
            // back, and the chosen-image view then shows it.
            val picker = Robolectric.buildActivity(AlbumPickerActivity::class.java, shadowOf(newFeed).nextStartedActivity).setup().get()
            val grid = picker.window.decorView.findViewsOf(GridView::class.java).single()
            grid.performItemClick(null, 0, 0)
            picker.window.decorView.findViewsOf(TextView::class.java).single { it.text.startsWith("Done") }.performClick()
            settle()
            assertNotNull(newFeed.findViewById<ImageView>(R.id.choosen_image).drawable)

            newFeed.findViewById<EditText>(R.id.new_caption_text).setText("Sunset at Phewa")
            newFeed.findViewById<Button>(R.id.submit_button).performClick()
            // The upload completes asynchronously, so the loop polls up to 100 times, 50 ms apart
            // (about 5 seconds), idling each time, until the activity finishes.
            for (i in 0 until 100) {
                if (newFeed.isFinishing) break
                Thread.sleep(50)
                TestSupport.idle()
            }
            assertTrue(newFeed.isFinishing)
            assertEquals("New Feed Uploaded.", ShadowToast.getTextOfLatestToast())
            // The only post other than p1 is the new one: it is by me, of type image, with the
            // caption stored as info.
            val mine = docs(db.collection(Constants.feedsRef)).single { it.id != "p1" }.data!!
            assertEquals(listOf(me, "image", "Sunset at Phewa"), listOf(mine["by"], mine["type"], mine["info"]))
            val url = (mine["imageUrls"] as List<*>).single() as String
            // The stored URL points to a file that exists, and the same single URL is recorded in
            // the user's imageCollection document.
            assertTrue(File(Uri.parse(url).path!!).isFile)
            assertEquals(listOf(url), data(db.collection("imageCollection").document(me))!!["imageUrls"])

            // Restarting the feed brings the new post to the top, with the signed-in user as
            // author.
            feedController.restart().resume()
            val top = FeedSteps.cells(feed)[0]
            assertEquals("Sunset at Phewa", top.text(R.id.feed_caption))
            assertEquals("Asha Rai", top.text(R.id.feed_name_detail))
        } finally {
            vision.stop()
        }
    }

    @Test
    fun roseAndFireOnANewPostToggleCountNotifyAndToastOnlyWhenAdding() = with(Steps) {
        val main = home()
        FeedSteps.post("p1", "bina", t0)   // new: nobody has reacted, so it has no roseCount document
        val feed = FeedSteps.openFeed(main).get()
        val roseRef = db.collection(Constants.roseCountRef).document("p1")
        // Each tap takes the first cell fresh from the list and settles before the caller checks
        // the result.
        fun tap(id: Int) {
            FeedSteps.cells(feed)[0].findViewById<View>(id).performClick()
            settle()
        }
        // Returns rose text, rose highlighted, fire text and fire highlighted, in that order.
        fun counts(): List<Any> = FeedSteps.cells(feed)[0].let { cell ->
            listOf(R.id.rose_count, R.id.fire_count).flatMap { id ->
                cell.findViewById<TextView>(id).let { listOf(it.text.toString(), it.currentTextColor == FeedSteps.highlight) }
            }
        }

        // The first tap comes as soon as the feed shows, before anything else lays it out.
        feed.findViewById<ViewGroup>(R.id.feed_recyler_view).getChildAt(0).findViewById<View>(R.id.rose_animation_view).performClick()
        settle()
        // The first rose creates the roseCount document with me in r, sets the count to 1 in the
        // highlight colour and shows a toast naming the author.
        assertEquals("Rose sent to Bina Test", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(me), data(roseRef)!!["r"])
        assertEquals(listOf("1", true, "0", false), counts())
        // Toast count taken before the removal; taking a reaction back must not add a toast.
        val toasts = ShadowToast.shownToastCount()

        tap(R.id.rose_animation_view)
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertEquals(listOf<String>(), data(roseRef)!!["r"])
        assertEquals(listOf("0", false, "0", false), counts())

        // Fires keep their own list f and toggle the same way, independently of r.
        tap(R.id.fire_animation_view)
        assertEquals("Fire sent to Bina Test", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(me), data(roseRef)!!["f"])
        assertEquals(listOf("0", false, "1", true), counts())
        tap(R.id.fire_animation_view)
        assertEquals(listOf<String>(), data(roseRef)!!["f"])
        assertEquals(listOf("0", false, "0", false), counts())
        // Exactly two notifications reach the author, one for each reaction added; the two
        // removals add none.
        val notifs = docs(db.collection("notifs").document("bina").collection("notifs")).map { it.data!! }
        assertEquals(listOf("fire", "redRose"), notifs.map { it["t"] }.sortedBy { it as String })
        notifs.forEach { assertEquals(listOf("p1", me, "Asha Rai"), listOf(it["fid"], it["by"], it["n"])) }
    }

    @Test
    fun roseNotificationOpensWhoReactedAndTheirProfile() = with(Steps) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val main = home()
        // carl gets a real picture file, so his reactor row has an image to show.
        TestSupport.seedUser("carl", "firstName" to "Carl", "profileImageUrl" to FeedSteps.picture(app.cacheDir, "carl.jpg"))
        FeedSteps.post("p1", me, t0)
        // bina sent a rose and carl a fire; the notification below is bina's rose, so bina is the
        // first detail row and carl follows.
        FeedSteps.reactions("p1", "r" to listOf("bina"), "f" to listOf("carl"))
        db.collection("notifs").document(me).collection("notifs")
            .add(hashMapOf("t" to "redRose", "ts" to t0 + 5, "by" to "bina", "fid" to "p1", "n" to "Bina Test"))
        // The notification list outlives a single test, so it is emptied before NotifsActivity
        // loads.
        SharedNotifsUsers.notifsList.clear()
        val notifs = tapToOpen(main, main.findViewById(R.id.notif_button), NotifsActivity::class.java).get()

        val row = rows(notifs, R.id.notifsListView)[0]
        // Drains earlier starts, so the intent read after the row tap is the one that tap
        // produced.
        while (shadowOf(notifs).nextStartedActivity != null) Unit
        notifs.findViewById<ListView>(R.id.notifsListView).performItemClick(row, 0, 0)
        settle()
        val intent = shadowOf(notifs).nextStartedActivity
        assertEquals(FeedDetailActivity::class.java.name, intent?.component?.className)
        // A second read that finds nothing shows that the tap started exactly one activity.
        assertNull(shadowOf(notifs).nextStartedActivity)   // opened once
        val detail = Robolectric.buildActivity(FeedDetailActivity::class.java, intent).setup().get()

        val cells = FeedSteps.cells(detail)
        // The first row names the sender of the notification and their details; the other reactor
        // follows with an "also sent you" line.
        assertTrue(cells[0].text(R.id.feed_notif_detail).startsWith("Bina Test sent you a rose!\nM, Kathmandu, Nepal"))
        assertEquals(2, cells.size)
        assertTrue(cells[1].text(R.id.feed_notif_detail).startsWith("Carl Test also sent you a fire!"))
        val profile = tapToStart(detail, cells[1].findViewById(R.id.feed_user_image), MatchProfileActivity::class.java)
        assertEquals("Feed", profile.getStringExtra("activityContext"))
        assertEquals("carl", Shared.currentUser.displayUser?.id)
    }

    @Test
    fun tapsOnARowBeingRemovedOrOnAPostWithoutAuthorDoNothingAndTheClosedFeedLetsGo() = with(Steps) {
        val main = home()
        FeedSteps.post("p1", "ghost", t0)   // no users document, so its author never loads
        val controller = FeedSteps.openFeed(main)
        val feed = controller.get()
        val toasts = ShadowToast.shownToastCount()
        // A row being removed reports position -1.
        feed.fireTapped(-1)
        feed.roseTapped(-1)
        feed.captionTapped(-1)
        // Tapping rose on the post whose author never loaded does nothing either: no toast and no
        // roseCount document.
        FeedSteps.cells(feed)[0].findViewById<View>(R.id.rose_animation_view).performClick()
        settle()
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertNull(data(db.collection(Constants.roseCountRef).document("p1")))

        // newFeedsReceiver stays registered while the feed is alive and is unregistered by the
        // time the feed is destroyed.
        assertTrue(registered(feed.newFeedsReceiver))
        controller.pause().stop().destroy()
        assertFalse(registered(feed.newFeedsReceiver))
    }

    @Test
    fun aReusedFeedCellKeepsItsAuthorWhenAnEarlierPostsAuthorArrives() = with(Steps) {
        val main = home()
        FeedSteps.post("p1", "late", t0)   // its author has no profile yet
        FeedSteps.post("p2", "bina", t0 + 60)
        val feed = FeedSteps.openFeed(main).get()
        val list = feed.findViewById<RecyclerView>(R.id.feed_recyler_view)
        val adapter = list.adapter as FeedGridAdapter
        TestSupport.seedUser("late", "firstName" to "Late")
        // One holder bound twice acts as a recycled cell.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 1)   // p1, whose author is still to come
        adapter.bindViewHolder(holder, 0)   // the same cell reused for p2
        assertEquals("Bina Test", holder.itemView.text(R.id.feed_name_detail))
        // Loading p1's author only now, after the holder has moved on to p2, must not write Late
        // into the holder.
        adapter.feedList[1].getAuthorData()
        settle()
        assertEquals("Bina Test", holder.itemView.text(R.id.feed_name_detail))
    }

    @Test
    fun aReactorRowReusedForSomeoneWithoutAPictureDropsThePreviousPictureAndTap() = with(Steps) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestSupport.seedUser("bina", "firstName" to "Bina")
        // carl has a picture file, dan has an empty profileImageUrl, and bina has none.
        TestSupport.seedUser("carl", "firstName" to "Carl", "profileImageUrl" to FeedSteps.picture(app.cacheDir, "carl.jpg"))
        TestSupport.seedUser("dan", "firstName" to "Dan", "profileImageUrl" to "")
        // The detail screen opens with the selected notification and its post already in the
        // shared singletons: a fire from bina on p1, with fires from bina, carl and dan.
        SharedNotifsUsers.currentSelectedNotif = Notifs("n1", mapOf("t" to "fire", "by" to "bina", "fid" to "p1", "n" to "Bina Test"))
        SharedFeed.notifFeed = Feed("p1", mapOf("by" to "me", "type" to "image", "ts" to t0)).apply {
            feedRoseFireSenders = RoseFireSenders("p1", mapOf("f" to listOf("bina", "carl", "dan")))
        }
        val detail = TestSupport.open(Robolectric.buildActivity(FeedDetailActivity::class.java)).setup().get()
        settle()
        val list = detail.findViewById<RecyclerView>(R.id.feed_recyler_view)
        val adapter = list.adapter as FeedDetailAdapter
        // The adapter holds one row per fire sender.
        assertEquals(3, adapter.itemCount)
        val holder = adapter.createViewHolder(list, 1)
        val image = holder.itemView.findViewById<ImageView>(R.id.feed_user_image)
        // bind tries positions 1 and 2 and stops at the first whose text starts with the name, so
        // the check does not depend on the order of carl and dan; first throws if neither position
        // matches.
        fun bind(name: String) = (1..2).first { adapter.bindViewHolder(holder, it); holder.itemView.text(R.id.feed_notif_detail).startsWith(name) }
        bind("Carl")
        // Carl's picture loads asynchronously, so the loop polls up to 100 times, 20 ms apart.
        for (i in 0 until 100) {
            if (image.drawable != null) break
            Thread.sleep(20)
            settle()
        }
        assertNotNull(image.drawable)

        // Rebinding the same holder to dan, who has no picture, must clear carl's image and drop
        // the tap that would open carl's profile.
        bind("Dan")
        settle()
        assertNull(image.drawable)
        while (shadowOf(detail).nextStartedActivity != null) Unit
        image.performClick()
        assertNull(shadowOf(detail).nextStartedActivity)
    }

    /**
     * Reads LocalBroadcastManager's private mReceivers map by reflection to see whether the
     * receiver is still registered.
     */
    private fun registered(receiver: BroadcastReceiver) = ReflectionHelpers.getField<Map<*, *>>(
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()), "mReceivers").containsKey(receiver)

    /**
     * Collects this view and every descendant of the given class, depth first, with each parent
     * before its children.
     */
    private fun <T : View> View.findViewsOf(cls: Class<T>): List<T> =
        (if (cls.isInstance(this)) listOf(cls.cast(this)!!) else emptyList()) +
            ((this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).findViewsOf(cls) } } ?: emptyList())
}
