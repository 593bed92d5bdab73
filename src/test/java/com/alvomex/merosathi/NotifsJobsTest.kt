/*
 * Runs the notifications screen and the push-message service under Robolectric against Firestore
 * documents the tests write themselves. Each test seeds entries under notifs/{me}/notifs and
 * drives MainActivity's notification button to reach NotifsActivity, then reads its ListView rows
 * and the toasts and documents its taps produce. Setup needs a fixed order: reset, sign in, seed
 * both users, then build the chat list. Teardown resets the shared singletons for the signed-in
 * user. The last test posts FCM data messages straight to the service and checks the posted
 * notification, its channel and where its tap leads.
 */
package com.alvomex.merosathi

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.Service.MyFirebaseMessagingService
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.NotifsActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** J21 notifications and J22 push messages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotifsJobsTest {
    private lateinit var me: String
    /**
     * Seconds as a Double, the unit of the "ts" fields written below, so "now - 10" is ten seconds
     * earlier and newer entries sort first.
     */
    private val now = System.currentTimeMillis() / 1000.0

    @Before
    fun setUp() {
        TestSupport.reset()
        me = ChatFixture.signInMe("me@notifs.example")
        TestSupport.seedUser(me, "firstName" to "Asha", "profileImageUrl" to "file:///none/me.jpg")
        TestSupport.seedUser("bob", "firstName" to "Bob", "lastName" to "Rai")
        ChatFixture.chatList(me)
    }

    @After
    fun tearDown() = ChatFixture.resetSingletons(me)

    private fun notif(id: String, vararg fields: Pair<String, Any>) {
        // Writes one entry under this user's own notifs subcollection and idles so the snapshot
        // listener delivers it before the next step.
        FirebaseFirestore.getInstance().collection("notifs").document(me).collection("notifs").document(id).set(mapOf(*fields))
        TestSupport.idle()
    }

    private fun openNotifs(main: MainActivity): NotifsActivity {
        main.findViewById<View>(R.id.notif_button).performClick()
        // The button only records a started intent, so the screen is built from that intent and
        // waited on until its first rows exist.
        val notifs = ChatFixture.build(NotifsActivity::class.java, ChatFixture.started(main, NotifsActivity::class.java)!!)
        ChatFixture.waitFor(notifs) { rows(notifs).isNotEmpty() }
        return notifs
    }

    private fun rows(notifs: NotifsActivity): List<View> {
        val list = notifs.findViewById<ListView>(R.id.notifsListView)
        // Lays out the whole window first, because a ListView has no child rows until layout, and
        // childCount only covers rows that are laid out.
        ChatFixture.layout(notifs.window.decorView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.notif_textview).text.toString()
    /**
     * Only a ColorDrawable background of exactly this colour counts; the first test shows unread
     * entries ("r" false) are the ones drawn this way.
     */
    private fun isGrey(row: View) = (row.background as? ColorDrawable)?.color == 0xFFE8E8E8.toInt()

    private fun tap(notifs: NotifsActivity, position: Int) {
        val list = notifs.findViewById<ListView>(R.id.notifsListView)
        // Passes the position as the item id too, which is how the screen's item-click handler
        // receives it.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
    }

    @Test
    fun notificationsListUnreadMarkedAndTapOpensTargetOrSaysNotFound() {
        // Timestamps fall 10, 20, 25 and 30 seconds back, so the expected order is n1, n2, n4; n3
        // with type "fc" is not among the three rows asserted below.
        notif("n1", "t" to "love", "by" to "bob", "n" to "Bob", "r" to false, "ts" to now - 10)
        notif("n2", "t" to "whiteRose", "by" to "bob", "n" to "Bob", "fid" to "gone", "r" to true, "ts" to now - 20)
        notif("n3", "t" to "fc", "by" to "bob", "n" to "Bob", "r" to false, "ts" to now - 25)
        notif("n4", "t" to "r", "qid" to "q404", "c" to "ama", "i" to "Best tea?", "n" to "Carl", "r" to false, "ts" to now - 30)
        val main = ChatFixture.launchMainWith(null, null, me)
        val notifs = openNotifs(main)

        val rows = rows(notifs)
        assertEquals(listOf("Bob just loved your profile!", "Bob sent you a Rose!", "Carl also replied to: Best tea?"), rows.map { text(it) })
        // Unread n1 and n4 are grey, while n2, already read, is not.
        assertEquals(listOf(true, false, true), rows.map { isGrey(it) })
        TestSupport.screenshot(notifs, "notifs")

        // Tapping a love entry opens the sender's profile tagged "Notif", writes r = true to its
        // document, and clears the grey on that row.
        tap(notifs, 0)
        val profileIntent = ChatFixture.started(notifs, MatchProfileActivity::class.java)!!
        assertEquals("Notif", profileIntent.getStringExtra("activityContext"))
        assertEquals(true, ChatFixture.doc("notifs/$me/notifs/n1")!!["r"])
        assertTrue(!isGrey(rows(notifs)[0]))
        val profile = ChatFixture.build(MatchProfileActivity::class.java, profileIntent)
        ChatFixture.layout(profile.window.decorView)
        assertTrue(ChatFixture.texts(profile.window.decorView).any { it.contains("Bob") })

        // n2 points at feed "gone" and n4 at question "q404", and neither document exists, so each
        // tap ends in a toast; the question tap still marks n4 read.
        tap(notifs, 1)
        ChatFixture.waitFor(notifs) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Feed not found.", ShadowToast.getTextOfLatestToast())
        tap(notifs, 2)
        // Waits for this exact text, since the feed toast from the previous tap is still the
        // latest one until the new one appears.
        ChatFixture.waitFor(notifs) { ShadowToast.getTextOfLatestToast() == "Question not found." }
        assertEquals("Question not found.", ShadowToast.getTextOfLatestToast())
        assertEquals(true, ChatFixture.doc("notifs/$me/notifs/n4")!!["r"])
    }

    @Test
    fun newNotificationArrivesLiveAndLightsHomesRedDot() {
        // No notifications at session start: Notifs opens empty and the first arrival is listed once.
        val main = ChatFixture.launchMainWith(null, null, me)
        val dot = main.findViewById<View>(R.id.notif_red_indicator)
        main.findViewById<View>(R.id.notif_button).performClick()
        val notifs = ChatFixture.build(NotifsActivity::class.java, ChatFixture.started(main, NotifsActivity::class.java)!!)
        // Written after the screen is built, so it arrives through the live listener; being read,
        // it leaves Home's red dot hidden.
        notif("n1", "t" to "fire", "by" to "bob", "n" to "Bob", "fid" to "f1", "r" to true, "ts" to now - 50)
        ChatFixture.waitFor(notifs) { rows(notifs).isNotEmpty() }
        assertEquals(listOf("Bob sent you a FIRE!"), rows(notifs).map { text(it) })
        assertTrue(dot.visibility != View.VISIBLE)

        // A newer unread entry goes on top, with its row grey, and turns on the dot that was
        // looked up on Main before any entries existed.
        notif("n2", "t" to "redRose", "by" to "bob", "n" to "Bob", "fid" to "f1", "r" to false, "ts" to now)
        ChatFixture.waitFor(notifs) { rows(notifs).size == 2 }
        assertEquals(listOf("Bob sent you a Rose!", "Bob sent you a FIRE!"), rows(notifs).map { text(it) })
        assertTrue(isGrey(rows(notifs)[0]))
        assertEquals(View.VISIBLE, dot.visibility)
    }

    @Test
    fun reachingTheEndOfAShortListLeavesLoadingFreeAndTheClosedScreenLetsGo() {
        notif("n1", "t" to "love", "by" to "bob", "n" to "Bob", "r" to false, "ts" to now)
        val main = ChatFixture.launchMainWith(null, null, me)
        main.findViewById<View>(R.id.notif_button).performClick()
        val controller = Robolectric.buildActivity(NotifsActivity::class.java, ChatFixture.started(main, NotifsActivity::class.java)!!).setup()
        val notifs = controller.get()
        // Laid out, the only row is the last one, which asks for a next page; there is none.
        ChatFixture.waitFor(notifs) { rows(notifs).isNotEmpty() }
        // One more layout pass, so the last row's request for a next page has run before the
        // loading flag is checked.
        rows(notifs)
        assertFalse(notifs.notifsViewModel.isLoading)

        val receiver = notifs.newNotifReceiver
        assertTrue(registered(receiver))
        // The receiver stays registered while the screen lives and is gone from
        // LocalBroadcastManager once the activity is destroyed.
        controller.pause().stop().destroy()
        assertFalse(registered(receiver))
    }

    /**
     * Reads LocalBroadcastManager's private mReceivers map by reflection, since the class gives no
     * public way to ask whether a receiver is registered.
     */
    private fun registered(receiver: BroadcastReceiver) = ReflectionHelpers.getField<Map<*, *>>(
        LocalBroadcastManager.getInstance(ApplicationProvider.getApplicationContext()), "mReceivers").containsKey(receiver)

    @Test
    fun pushMessageNotifiesOnItsChannelOpensMainAndTheSendersChat() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A data-only message carrying title and body in the data map, which is what the service
        // turns into the notification text.
        service.onMessageReceived(RemoteMessage.Builder("sender@gcm.googleapis.com")
            .addData("title", "Bob Rai").addData("body", "Namaste!").build())

        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() also asserts that exactly one notification was posted.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("Bob Rai", posted.extras.getString("android.title"))
        assertEquals("Namaste!", posted.extras.getString("android.text"))
        assertEquals("com.alvomex.merosathi.messaging", posted.channelId)
        assertEquals("Message Notification", manager.getNotificationChannel(posted.channelId).name)
        // The pending intent is unwrapped by its shadow to get back the Intent it would start.
        val tapIntent: Intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tapIntent.component?.className)
        // A data payload without title or body shows empty text, not "null".
        service.onMessageReceived(RemoteMessage.Builder("sender@gcm.googleapis.com").addData("type", "Message").build())
        // The second message leaves one notification in place, not two, and that notification now
        // carries an empty title.
        assertEquals("", shadowOf(manager).allNotifications.single().extras.getString("android.title"))

        // Opened with the sender's extras, Main opens that sender's chat once the session is loaded.
        val main = ChatFixture.launchMainWith("bob", "Message", me)
        val chatIntent = ChatFixture.started(main, ChatActivity::class.java)!!
        assertEquals("Main", chatIntent.getStringExtra("activityContext"))
        val chat = ChatFixture.build(ChatActivity::class.java, chatIntent)
        assertEquals("Bob Rai", chat.findViewById<TextView>(R.id.chat_user_name_textview).text.toString())
        assertTrue(!chat.isFinishing)
        // Main clears its senderId after opening the chat, so the sender's chat does not open a
        // second time.
        assertNull(main.senderId)
    }
}
