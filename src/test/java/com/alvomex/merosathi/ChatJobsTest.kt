/*
 * Exercises chat end to end under Robolectric against the Firestore and Auth instances the app
 * uses: sending text and images, paging a conversation, the Messages tab and its badge, and
 * removing threads by swipe with undo. Each test seeds users, threads and chatUsersList documents
 * through ChatFixture, then launches MainActivity, optionally with push-style extras. It drives
 * views and polls with waitFor until the screen or store reaches the expected state, because the
 * picker, image loading and listeners complete on real threads or posted callbacks. A thread lives
 * at messages/<id>, where the id is both uids joined in sorted order, and its messages are in the
 * chats subcollection. resetSingletons must run after every test to clear the message and
 * notification singletons before the next one.
 */
package com.alvomex.merosathi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.messages.MessageListViewModel
import com.alvomex.merosathi.ui.messages.MessageManagerFirebase
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.yanzhenjie.album.AlbumPickerActivity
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
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI
import java.time.Duration

/** J16-J20: chat, image messages, reading a conversation, the Messages tab, removing a conversation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatJobsTest {
    /**
     * A getter, so every use calls getInstance again instead of holding a reference.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set in setUp; reading it earlier throws.
     */
    private lateinit var me: String
    /**
     * Seconds as a Double, the same unit as the ts fields. JUnit 4 makes a new instance per test
     * method, so each test gets its own value.
     */
    private val now = System.currentTimeMillis() / 1000.0

    @Before
    fun setUp() {
        TestSupport.reset()
        me = ChatFixture.signInMe("me@chat.example")
        TestSupport.seedUser(me, "firstName" to "Asha", "lastName" to "Gurung", "profileImageUrl" to "file:///none/me.jpg")
        TestSupport.seedUser("bob", "firstName" to "Bob", "lastName" to "Rai", "profileImageUrl" to "file:///none/bob.jpg")
        // Both users get empty chatUsersList documents, because seedChat updates them with update,
        // and Firestore's update fails on a missing document.
        ChatFixture.chatList(me)
        ChatFixture.chatList("bob")
    }

    @After
    fun tearDown() = ChatFixture.resetSingletons(me)

    /**
     * The latest message sits at now - 100 + chats. For chats = 12 that is now - 88, and the
     * messages fall at now - 99 through now - 88, so every seeded message is older than anything
     * written at now or later.
     */
    private fun seedChat(partner: String, from: String, m: String, read: Boolean, chats: Int = 1) =
        ChatFixture.seedChat(me, partner, from, m, read, now - 100 + chats, chats)

    @Test
    fun sendTextFromProfileStartsTheChatOnBothSides() {
        // A "Love" push opens Bob's profile; its message button opens the chat.
        val main = ChatFixture.launchMainWith("bob", "Love", me)
        val profileIntent = ChatFixture.started(main, MatchProfileActivity::class.java)!!
        val profile = ChatFixture.build(MatchProfileActivity::class.java, profileIntent)
        // Lays out the profile first so the message button has a size before it is clicked.
        ChatFixture.layout(profile.window.decorView)
        profile.findViewById<View>(R.id.message_button).performClick()
        val chat = ChatFixture.build(ChatActivity::class.java, ChatFixture.started(profile, ChatActivity::class.java)!!)
        assertEquals("Bob Rai", chat.findViewById<TextView>(R.id.chat_user_name_textview).text.toString())

        val input = chat.findViewById<MessageInput>(R.id.inputBar)
        input.inputEditText.setText("Namaste Bob")
        // Child index 2 of MessageInput is clicked to send; index 0 is clicked in the next test to
        // attach a picture.
        input.getChildAt(2).performClick()
        ChatFixture.waitFor(chat) { ChatFixture.texts(chat.findViewById(R.id.messagesList)).contains("Namaste Bob") }

        // An empty input after sending shows the text was taken from the field.
        assertEquals("", input.inputEditText.text.toString())
        TestSupport.screenshot(chat, "chat-sent")
        assertTrue(ChatFixture.texts(chat.findViewById(R.id.messagesList)).contains("Namaste Bob"))
        // The thread document holds the sent text in m, my uid in s, Bob's uid in r and both uids
        // in g, with exactly one document in chats.
        val threadDoc = ChatFixture.doc("messages/${ChatFixture.thread(me, "bob")}")!!
        assertEquals("Namaste Bob", threadDoc["m"])
        assertEquals(me, threadDoc["s"])
        assertEquals("bob", threadDoc["r"])
        assertEquals(listOf(me, "bob"), threadDoc["g"])
        assertEquals(1, ChatFixture.docs("messages/${ChatFixture.thread(me, "bob")}/chats").size)
        // Each side's chatList now names the other user.
        assertEquals(listOf("bob"), ChatFixture.doc("chatUsersList/$me")!!["chatList"])
        assertEquals(listOf(me), ChatFixture.doc("chatUsersList/bob")!!["chatList"])
    }

    @Test
    fun sendImagePicksCompressesUploadsAndShowsIt() {
        // The seeded thread is marked read, so it adds no unread state.
        seedChat("bob", "bob", "Send a photo", read = true)
        val main = ChatFixture.launchMainWith(null, null, me)
        val chat = ChatFixture.openChatFromRow(main, "Bob")
        ChatFixture.waitFor(chat) { chat.findViewById<MessagesList>(R.id.messagesList).adapter!!.itemCount > 0 }
        // Writes a 120 by 80 solid-colour JPEG into external Pictures for the picker to list.
        val pictures = chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { mkdirs() }
        File(pictures, "tea.jpg").outputStream().use {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }

        chat.findViewById<MessageInput>(R.id.inputBar).getChildAt(0).performClick()
        val picker = ChatFixture.build(AlbumPickerActivity::class.java, ChatFixture.started(chat, AlbumPickerActivity::class.java)!!)
        // The grid is found before layout, then laid out so that child 0 exists when the item is
        // clicked.
        val grid = ChatFixture.find(picker.window.decorView) { it is GridView } as GridView
        ChatFixture.layout(picker.window.decorView)
        grid.performItemClick(grid.getChildAt(0), 0, 0)
        (((picker.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        val tid = ChatFixture.thread(me, "bob")
        // Waits for both writes: the url on the thread document, and a second chats document next
        // to the seeded one.
        ChatFixture.waitFor(chat) { ChatFixture.doc("messages/$tid")!!["url"] != null && ChatFixture.docs("messages/$tid/chats").size == 2 }

        val threadDoc = ChatFixture.doc("messages/$tid")!!
        assertEquals("Attachment: 1 image", threadDoc["m"])
        val url = threadDoc["url"] as String
        // The url is a file URI here, so File(URI(url)) resolves it and a non-zero length shows
        // image bytes were written.
        assertTrue(File(URI(url)).length() > 0)
        val imageChat = ChatFixture.docs("messages/$tid/chats").first { it["url"] != null }
        // The image message carries a url and has no m key at all.
        assertFalse(imageChat.containsKey("m"))
        val list = chat.findViewById<MessagesList>(R.id.messagesList)
        // Any shown ImageView in the list wider than 150 px counts as the displayed picture.
        ChatFixture.waitFor(chat) { ChatFixture.find(list) { it is ImageView && it.isShown && it.width > 150 } != null }
        assertNotNull(ChatFixture.find(list) { it is ImageView && it.isShown && it.width > 150 })
    }

    @Test
    fun readConversationShowsNewestLastLiveMessagesOlderPagesAndPartnerProfile() {
        // Twelve messages, "Old 1" to "Old 12", and the thread's last text is "Old".
        seedChat("bob", "bob", "Old", read = true, chats = 12)
        val main = ChatFixture.launchMainWith(null, null, me)
        val chat = ChatFixture.openChatFromRow(main, "Bob")
        val list = chat.findViewById<MessagesList>(R.id.messagesList)
        ChatFixture.waitFor(chat) { ChatFixture.texts(list).contains("Old 12") }
        // The newest ten: "Old 3".."Old 12"; the newest is at the bottom.
        assertEquals((3..12).map { "Old $it" }.toSet(), ChatFixture.allBubbleTexts(list).toSet())
        // The largest top is the lowest row on screen, so the newest message is expected at the
        // bottom.
        assertEquals("Old 12", ChatFixture.bubbleTexts(list).maxByOrNull { it.second }!!.first)

        // Bob writes while the chat is open; then scrolling back to the oldest loads the older page once.
        val tid = ChatFixture.thread(me, "bob")
        // Written at now + 5, after every seeded message, while the chat is open.
        db.collection("messages").document(tid).collection("chats")
            .add(mapOf("m" to "Are you there?", "s" to "bob", "r" to me, "ts" to now + 5, "a" to false, "g" to listOf(me, "bob")))
        ChatFixture.waitFor(chat) { ChatFixture.texts(list).contains("Are you there?") }
        assertEquals("Are you there?", ChatFixture.bubbleTexts(list).maxByOrNull { it.second }!!.first)

        // Adapter position 0 is the newest message, so the last position is the oldest one loaded;
        // scrolling there asks for the older page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        ChatFixture.layout(list.rootView)
        ChatFixture.waitFor(chat) { ChatFixture.allBubbleTexts(list).contains("Old 1") }
        val all = ChatFixture.allBubbleTexts(list)
        // Adapter order runs newest first. The 13 entries are the live message, the first page of
        // ten and the two older ones, each exactly once.
        assertEquals(listOf("Are you there?") + (12 downTo 1).map { "Old $it" }, all)
        list.scrollToPosition(0)

        // The first shown ImageView with a click listener is taken as the partner's avatar.
        val avatar = ChatFixture.find(list) { it is ImageView && it.isShown && it.hasOnClickListeners() }!!
        avatar.performClick()
        val profileIntent = ChatFixture.started(chat, MatchProfileActivity::class.java)!!
        assertEquals("Chat", profileIntent.getStringExtra("activityContext"))
        val profile = ChatFixture.build(MatchProfileActivity::class.java, profileIntent)
        ChatFixture.layout(profile.window.decorView)
        assertTrue(ChatFixture.texts(profile.window.decorView).any { it.contains("Bob") })
    }

    @Test
    fun messagesTabListsThreadsMarksReadOnTapAndNewMessagesRaiseTheBadge() {
        seedChat("bob", "bob", "Hi Asha", read = false)
        TestSupport.seedUser("carl", "firstName" to "Carl", "lastName" to "Lama")
        ChatFixture.chatList("carl")
        seedChat("carl", me, "See you", read = false)
        ChatFixture.block(me, "carl")
        val main = ChatFixture.launchMainWith(null, null, me)

        // A new message from Bob while Home is shown raises the Messages badge.
        val tid = ChatFixture.thread(me, "bob")
        // Waits until MessageManagerFirebase has a thread listener, so the write below arrives as
        // a change while Home is showing.
        ChatFixture.waitFor(main) { MessageManagerFirebase.threadListener.isNotEmpty() }
        db.collection("messages").document(tid)
            .set(mapOf("m" to "Hello again", "s" to "bob", "r" to me, "ts" to now, "a" to false, "g" to listOf(me, "bob")))
        ChatFixture.waitFor(main) { main.findViewById<View>(R.id.badge_text_view) != null }
        assertNotNull(main.findViewById<View>(R.id.badge_text_view))

        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { ChatFixture.rowOf(list, "Bob") != null && ChatFixture.rowOf(list, "Carl") != null }
        // Opening the Messages tab removes the badge view.
        assertNull(main.findViewById<View>(R.id.badge_text_view))
        val bobRow = ChatFixture.rowOf(list, "Bob")!!
        val carlRow = ChatFixture.rowOf(list, "Carl")!!
        assertEquals("Bob Rai", bobRow.findViewById<TextView>(R.id.name_textview).text.toString())
        assertEquals("Hello again", bobRow.findViewById<TextView>(R.id.message_textview).text.toString())
        assertTrue(bobRow.findViewById<TextView>(R.id.time_textview).text.isNotEmpty())
        // Bob's unread message from him shows the blue dot, and he is not blocked.
        assertEquals(View.VISIBLE, bobRow.findViewById<View>(R.id.blue_dot_view).visibility)
        assertEquals(View.INVISIBLE, bobRow.findViewById<View>(R.id.block_imageview).visibility)
        // My own last message has no dot; the blocked partner carries the block mark.
        assertEquals(View.INVISIBLE, carlRow.findViewById<View>(R.id.blue_dot_view).visibility)
        assertEquals(View.VISIBLE, carlRow.findViewById<View>(R.id.block_imageview).visibility)
        TestSupport.screenshot(main, "messages-tab")

        // Tapping a row starts ChatActivity with partnerUserId and sets a to true on the thread
        // document.
        bobRow.performClick()
        val intent = ChatFixture.started(main, ChatActivity::class.java)!!
        assertEquals("bob", intent.getStringExtra("partnerUserId"))
        ChatFixture.waitFor(main) { ChatFixture.doc("messages/$tid")!!["a"] == true }
        assertEquals(true, ChatFixture.doc("messages/$tid")!!["a"])
        assertEquals(View.INVISIBLE, ChatFixture.rowOf(list, "Bob")!!.findViewById<View>(R.id.blue_dot_view).visibility)
        // Every unread conversation is read: no badge on the Messages tab, none back on Home; a new message shows 1.
        assertNull(main.findViewById<View>(R.id.badge_text_view))
        // Back on Home, 500 ms of looper time must not bring the badge back, since nothing is
        // unread.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        ChatFixture.idleFor(500)
        assertNull(main.findViewById<View>(R.id.badge_text_view))
        db.collection("messages").document(tid)
            .set(mapOf("m" to "Still there?", "s" to "bob", "r" to me, "ts" to now + 5, "a" to false, "g" to listOf(me, "bob")))
        ChatFixture.waitFor(main) { main.findViewById<View>(R.id.badge_text_view) != null }
        // One new unread conversation shows as "1".
        assertEquals("1", main.findViewById<TextView>(R.id.badge_text_view).text.toString())
    }

    @Test
    fun swipeLeftRemovesAConversationWithUndo() {
        seedChat("bob", "bob", "Hi Asha", read = true)
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { ChatFixture.rowOf(list, "Bob") != null }
        val tid = ChatFixture.thread(me, "bob")

        // The row disappears from the adapter straight away, and an UNDO action appears.
        ChatFixture.swipeLeft(main, list, ChatFixture.rowOf(list, "Bob")!!)
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        val undo = ChatFixture.find(main.window.decorView) { it is TextView && it.text.toString().equals("UNDO", true) }!!
        undo.performClick()
        // After undo and 5 s of looper time, the row is back and g still holds both uids, so the
        // undone removal wrote nothing.
        ChatFixture.idleFor(5000)
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf(me, "bob"), ChatFixture.doc("messages/$tid")!!["g"])

        ChatFixture.swipeLeft(main, list, ChatFixture.rowOf(list, "Bob")!!)
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 0 }
        // Without undo, the removal takes effect after the wait: my uid leaves g, and Bob leaves
        // my stored chatList and Shared.currentUser.chatList.
        ChatFixture.idleFor(5000)
        ChatFixture.waitFor(main) { ChatFixture.doc("messages/$tid")!!["g"] == listOf("bob") }
        assertEquals(listOf("bob"), ChatFixture.doc("messages/$tid")!!["g"])
        assertEquals(emptyList<String>(), ChatFixture.doc("chatUsersList/$me")!!["chatList"])
        assertFalse(Shared.currentUser.chatList.contains("bob"))
    }

    @Test
    fun swipingASecondConversationBeforeTheFirstIsGoneRemovesEachItsOwn() {
        seedChat("bob", "bob", "Hi Asha", read = true)
        // Gus's account is gone, so his row never gets user details.
        ChatFixture.seedChat(me, "gus", "gus", "Old hello", read = true, ts = now - 200)
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 2 && ChatFixture.rowOf(list, "Bob") != null }
        fun undo() = ChatFixture.find(main.window.decorView) { it is TextView && it.text.toString().equals("UNDO", true) }

        // Gus's row, removed and undone, comes back.
        ChatFixture.swipeLeft(main, list, list.getChildAt(1))
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 1 && undo() != null }
        undo()!!.performClick()
        ChatFixture.idleFor(5000)
        assertEquals(2, list.adapter!!.itemCount)

        // Bob's row, then Gus's while Bob's snackbar is still up: both chats are removed.
        ChatFixture.swipeLeft(main, list, ChatFixture.rowOf(list, "Bob")!!)
        // Waiting for a single child makes getChildAt(0) Gus's row on the next swipe.
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        ChatFixture.idleFor(500)
        ChatFixture.swipeLeft(main, list, list.getChildAt(0))
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 0 }
        // Eight seconds of looper time let both pending removals finish.
        ChatFixture.idleFor(8000)
        assertEquals(listOf("bob"), ChatFixture.doc("messages/${ChatFixture.thread(me, "bob")}")?.get("g"))
        // Bob's thread keeps only bob in g, while Gus's thread document no longer exists.
        assertNull(ChatFixture.doc("messages/${ChatFixture.thread(me, "gus")}"))
    }
}

/** Shared by the chat and notification tests: one account per class, polling, views and the store. */
internal object ChatFixture {
    /**
     * Stays null until the first signInMe call, then keeps that uid for later calls.
     */
    private var meUid: String? = null

    /** One account per test class, signed in again for each test (accounts outlive a test). */
    fun signInMe(email: String): String {
        val uid = meUid
        // The first call signs up and caches the uid. Later calls sign in with secret123 and
        // return the cached uid without checking that the sign-in succeeded.
        if (uid == null) return TestSupport.signUp(email).also { meUid = it }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123")
        TestSupport.idle()
        return uid
    }

    /** Ends a test: its screens closed, the chat and notification singletons back to nothing for [me]. */
    fun resetSingletons(me: String) {
        // Screens are closed before the listeners are removed and the notification list, snapshot
        // and message view model are cleared.
        TestSupport.closeAll()
        MessageManagerFirebase.removeListeners()
        SharedNotifsUsers.listener?.remove()
        SharedNotifsUsers.notifsList = mutableListOf()
        SharedNotifsUsers.lastSnapshot = null
        Shared.currentUser.id = me
        MessageListViewModel.reset()
    }

    /**
     * set replaces the whole document: chatList becomes ids (empty when none are given), and
     * blocked and blockedMe are cleared.
     */
    fun chatList(uid: String, vararg ids: String) {
        FirebaseFirestore.getInstance().collection("chatUsersList").document(uid)
            .set(mapOf("chatList" to ids.toList(), "blocked" to emptyList<String>(), "blockedMe" to emptyList<String>()))
        TestSupport.idle()
    }

    /**
     * Sorting makes the id the same from either side; for example thread("me1", "bob") and
     * thread("bob", "me1") both give "bobme1".
     */
    fun thread(a: String, b: String) = if (a < b) a + b else b + a

    /** A thread whose latest message is [m] from [from], [chats] messages before it, on both chat lists. */
    fun seedChat(me: String, partner: String, from: String, m: String, read: Boolean, ts: Double, chats: Int = 1) {
        // For chats = 3 and m = "Hi", the chats get "Hi 1" to "Hi 3" at ts - 2, ts - 1 and ts, all
        // with a false. The thread document takes a from read, and arrayUnion adds each partner
        // without duplicates.
        val db = FirebaseFirestore.getInstance()
        val to = if (from == me) partner else me
        val tid = thread(me, partner)
        for (i in 1..chats) {
            db.collection("messages").document(tid).collection("chats")
                .add(mapOf("m" to (if (chats == 1) m else "$m $i"), "s" to from, "r" to to, "ts" to ts - chats + i, "a" to false, "g" to listOf(me, partner)))
        }
        db.collection("messages").document(tid).set(mapOf("m" to m, "s" to from, "r" to to, "ts" to ts, "a" to read, "g" to listOf(me, partner)))
        for ((uid, other) in listOf(me to partner, partner to me)) {
            db.collection("chatUsersList").document(uid).update("chatList", FieldValue.arrayUnion(other))
        }
        TestSupport.idle()
    }

    /** [uid] blocks [other], written as the block dialog writes it. */
    fun block(uid: String, other: String) {
        // Writes both sides: blocked on the blocker's document and blockedMe on the other user's.
        val db = FirebaseFirestore.getInstance()
        db.collection("chatUsersList").document(uid).update("blocked", FieldValue.arrayUnion(other))
        db.collection("chatUsersList").document(other).update("blockedMe", FieldValue.arrayUnion(uid))
        TestSupport.idle()
    }

    fun openMessagesTab(main: MainActivity): RecyclerView {
        // Switches tab only when the list is not already shown, then waits for at least one row.
        if (main.findViewById<RecyclerView>(R.id.messageListView) == null) {
            main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_messages
        }
        waitFor(main) { (main.findViewById<RecyclerView>(R.id.messageListView)?.adapter?.itemCount ?: 0) > 0 }
        return main.findViewById(R.id.messageListView)
    }

    fun rowOf(list: RecyclerView, name: String): View? {
        // Lays out first so childCount reflects attached rows. Only rows currently attached are
        // searched, and a name prefix such as "Bob" matches "Bob Rai".
        layout(list.rootView)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.name_textview).text.toString().startsWith(name) }
    }

    /** The names of the shown rows, top to bottom. */
    fun rowNames(list: RecyclerView): List<String> {
        layout(list.rootView)
        // Children are sorted by top, because child order need not follow screen order.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.name_textview).text.toString() }
    }

    fun openChatFromRow(main: MainActivity, name: String): ChatActivity {
        val list = ChatFixture.openMessagesTab(main)
        waitFor(main) { ChatFixture.rowOf(list, name) != null }
        ChatFixture.rowOf(list, name)!!.performClick()
        return build(ChatActivity::class.java, started(main, ChatActivity::class.java)!!)
    }

    fun launchMainWith(senderId: String?, context: String?, me: String): MainActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val intent = Intent(app, MainActivity::class.java)
        if (senderId != null) intent.putExtra("senderId", senderId).putExtra("context", context)
        // Extras are set only when senderId is non-null. The wait ends once Shared.currentUser
        // holds my id and a first name.
        val main = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        waitFor(main) { Shared.currentUser.id == me && Shared.currentUser.firstName.isNotEmpty() }
        assertEquals(me, Shared.currentUser.id)
        return main
    }

    fun <T : Activity> build(cls: Class<T>, intent: Intent): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        TestSupport.idle()
        return activity
    }

    fun idleFor(ms: Long) {
        // Advances in 100 ms steps, so 250 gives two steps (200 ms) and anything under 100 does
        // nothing.
        repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /** Up to 5 s: real threads (picker, Glide, timers) and the main looper get their turns. */
    fun waitFor(activity: Activity?, condition: () -> Boolean): Boolean {
        // Runs up to 100 rounds of a 50 ms sleep plus 20 ms of looper time, about 5 s in all. Each
        // round lays out the activity so lists bind new items, and the final condition result is
        // returned.
        repeat(100) {
            if (condition()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            activity?.let { layout(it.window.decorView) }
        }
        return condition()
    }

    /** The next activity [from] started of class [cls] (others started before it are passed over). */
    fun started(from: Activity, cls: Class<*>): Intent? {
        // Drains the started-activity queue and discards intents of other classes; draining stops
        // at the first match, so later intents stay queued.
        var found: Intent? = null
        waitFor(null) {
            var next = shadowOf(from).nextStartedActivity
            while (next != null && found == null) {
                if (next.component?.className == cls.name) found = next
                next = if (found == null) shadowOf(from).nextStartedActivity else null
            }
            found != null
        }
        return found
    }

    fun layout(root: View) {
        // Falls back to 480 by 800 for a view never laid out, and measures with EXACTLY specs.
        val w = if (root.width > 0) root.width else 480
        val h = if (root.height > 0) root.height else 800
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
    }

    /**
     * Depth-first pre-order search that returns the first match.
     */
    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // GONE and INVISIBLE views are skipped along with their whole subtree.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Shown message texts with their vertical position on screen. */
    fun bubbleTexts(list: RecyclerView): List<Pair<String, Int>> {
        layout(list.rootView)
        // Keeps rows overlapping the list's height and takes each row's first non-empty text
        // without a colon as its message, paired with the row's top.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it is ViewGroup && it.bottom > 0 && it.top < list.height }
            .mapNotNull { row -> texts(row).firstOrNull { it.isNotEmpty() && !it.contains(":") }?.let { it to row.top } }
    }

    /** Every message text the list holds, bound one by one. */
    fun allBubbleTexts(list: RecyclerView): List<String> {
        // Creates and binds a fresh holder for every position, so off-screen items are included,
        // in adapter order.
        val adapter = list.adapter!!
        val out = ArrayList<String>()
        for (i in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            if (holder.itemView is ViewGroup) texts(holder.itemView).firstOrNull { it.isNotEmpty() && !it.contains(":") }?.let { out.add(it) }
        }
        return out
    }

    /** A finger drag from the row's right side to the left edge of the list. */
    fun swipeLeft(activity: Activity, list: RecyclerView, row: View) {
        layout(activity.window.decorView)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, t: Long) {
            val e = MotionEvent.obtain(start, start + t, action, x, y, 0)
            list.dispatchTouchEvent(e)
            e.recycle()
        }
        // For a 480 px list, x starts at 470 and drops 23.5 px per move, reaching 0 at 200 ms. The
        // finger lifts at x = 5 at 210 ms, then 1 s of looper time lets the swipe settle.
        val right = list.width - 10f
        send(MotionEvent.ACTION_DOWN, right, 0)
        for (i in 1..20) send(MotionEvent.ACTION_MOVE, right - i * (right / 20f), i * 10L)
        send(MotionEvent.ACTION_UP, 5f, 210)
        idleFor(1000)
    }

    @Suppress("UNCHECKED_CAST")
    fun doc(path: String): Map<String, Any?>? {
        // The path alternates collection and document, so it needs an even number of segments.
        val parts = path.split("/")
        var ref = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1])
        var i = 2
        while (i < parts.size) { ref = ref.collection(parts[i]).document(parts[i + 1]); i += 2 }
        var out: Map<String, Any?>? = null
        // out stays null if the document is missing or the success callback has not run by the
        // time idle returns.
        ref.get().addOnSuccessListener { out = it.data }
        TestSupport.idle()
        return out
    }

    fun docs(collectionPath: String): List<Map<String, Any?>> {
        val parts = collectionPath.split("/")
        var query: Query = FirebaseFirestore.getInstance().collection(parts[0])
        // Only one-segment and three-segment paths are handled; other lengths query the top
        // collection.
        if (parts.size == 3) query = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]).collection(parts[2])
        var out: List<Map<String, Any?>> = emptyList()
        query.get().addOnSuccessListener { snap -> out = snap.documents.map { it.data!! } }
        TestSupport.idle()
        return out
    }
}
