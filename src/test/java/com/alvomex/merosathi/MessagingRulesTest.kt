/*
 * Checks the chat rules under Robolectric against seeded Firestore data. It covers how a thread id
 * is formed from two uids, that a block on either side disables the input, that the conversation
 * list pages 20 at a time and orders unblocked threads newest first, that a reused row keeps the
 * user of its latest message, that older threads gain a member list, and that the unread badge
 * still appears after Home stops and starts. setUp signs in a user and seeds five partners with
 * chat lists. ChatFixture launches screens and seeds chats, and tearDown resets its singletons for
 * the signed-in uid.
 */
package com.alvomex.merosathi

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.messages.HSMessage
import com.alvomex.merosathi.ui.messages.MessageAdapter
import com.alvomex.merosathi.ui.messages.MessageListViewModel
import com.alvomex.merosathi.ui.messages.MessageManagerFirebase
import com.alvomex.merosathi.ui.messages.MessageRecyclerViewClickListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.stfalcon.chatkit.messages.MessageInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules the chat jobs rest on: thread ids, blocked chats, the order of conversations. */
@RunWith(RobolectricTestRunner::class)
class MessagingRulesTest {
    /**
     * uid of the signed-in user, known only after setUp signs in.
     */
    private lateinit var me: String
    /**
     * Current time in seconds; chats are seeded a few seconds before it, so their order is fixed.
     */
    private val now = System.currentTimeMillis() / 1000.0

    @Before
    fun setUp() {
        TestSupport.reset()
        me = ChatFixture.signInMe("me@rules.example")
        TestSupport.seedUser(me, "firstName" to "Asha", "profileImageUrl" to "file:///none/me.jpg")
        ChatFixture.chatList(me)
        // "-low" and "zed" sort below and above the signed-in uid, which the thread-id test relies
        // on.
        for ((uid, name) in listOf("bob" to "Bob", "carl" to "Carl", "dan" to "Dan", "-low" to "Low", "zed" to "Zed")) {
            TestSupport.seedUser(uid, "firstName" to name, "lastName" to "X")
            ChatFixture.chatList(uid)
        }
    }

    @After
    fun tearDown() = ChatFixture.resetSingletons(me)

    private fun send(chat: ChatActivity, text: String) {
        val input = chat.findViewById<MessageInput>(R.id.inputBar)
        input.inputEditText.setText(text)
        // The child at index 2 of the input is clicked as the send control, and idling lets the
        // write reach Firestore.
        input.getChildAt(2).performClick()
        TestSupport.idle()
    }

    @Test
    fun threadIdJoinsBothUidsSmallerFirst() {
        // The thread id is the smaller uid followed by the larger, so a3 and b7 give a3b7
        // whichever of them sent; with r missing, the id is empty.
        assertEquals("a3b7", HSMessage("1", mapOf("s" to "b7", "r" to "a3")).threadId)
        assertEquals("a3b7", HSMessage("2", mapOf("s" to "a3", "r" to "b7")).threadId)
        assertEquals("", HSMessage("3", mapOf("s" to "a3")).threadId)

        // Sending to each partner through Home's Message action checks the same rule on stored
        // data: "-low" goes first, zed goes last, and exactly one message lands in the thread's
        // chats.
        for (partner in listOf("-low", "zed")) {
            val main = ChatFixture.launchMainWith(partner, "Message", me)
            send(ChatFixture.build(ChatActivity::class.java, ChatFixture.started(main, ChatActivity::class.java)!!), "hi $partner")
        }
        assertEquals("hi -low", ChatFixture.doc("messages/-low$me")!!["m"])
        assertEquals("hi zed", ChatFixture.doc("messages/${me}zed")!!["m"])
        assertEquals(1, ChatFixture.docs("messages/${me}zed/chats").size)
    }

    @Test
    fun chatInputIsDisabledWhenEitherSideBlocked() {
        ChatFixture.seedChat(me, "bob", "bob", "Hi", read = true, ts = now - 30)
        ChatFixture.seedChat(me, "carl", "carl", "Hi", read = true, ts = now - 20)
        ChatFixture.seedChat(me, "dan", "dan", "Hi", read = true, ts = now - 10)
        // carl is blocked by me, dan has blocked me, and bob has neither.
        ChatFixture.block(me, "carl")
        ChatFixture.block("dan", me)
        val main = ChatFixture.launchMainWith(null, null, me)

        val enabled = listOf("Bob", "Carl", "Dan").map { name ->
            val input = ChatFixture.openChatFromRow(main, name).findViewById<MessageInput>(R.id.inputBar)
            input.isEnabled && input.inputEditText.isEnabled
        }
        assertEquals(listOf(true, false, false), enabled)

        // Dan unblocks me while the app runs: his chat takes input again.
        FirebaseFirestore.getInstance().collection("chatUsersList").document("dan").update("blocked", FieldValue.arrayRemove(me))
        // The block is stored on both documents, in dan's blocked and in my blockedMe, and both
        // are cleared here; reopening Dan's chat then finds its input enabled.
        FirebaseFirestore.getInstance().collection("chatUsersList").document(me).update("blockedMe", FieldValue.arrayRemove("dan"))
        TestSupport.idle()
        val input = ChatFixture.openChatFromRow(main, "Dan").findViewById<MessageInput>(R.id.inputBar)
        assertEquals(true, input.isEnabled && input.inputEditText.isEnabled)
    }

    @Test
    fun conversationsLoadTheNextPageOnlyNearTheEnd() {
        // 22 threads, one second apart, with u01 the newest.
        for (i in 1..22) {
            val uid = "u%02d".format(i)
            TestSupport.seedUser(uid, "firstName" to "User$i")
            ChatFixture.chatList(uid)
            ChatFixture.seedChat(me, uid, uid, "Hello $i", read = true, ts = now - i)
        }
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.idleFor(1000)
        ChatFixture.layout(list.rootView)
        // Only the first page of 20 is loaded at first.
        assertEquals(20, list.adapter!!.itemCount)

        // Scrolling to the last row of the first page loads the remaining two.
        list.scrollToPosition(19)
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 22 }
        assertEquals(22, list.adapter!!.itemCount)

        // A new message in a listed thread keeps the paged-in threads below the first page.
        ChatFixture.seedChat(me, "u05", "u05", "Again", read = false, ts = now)
        ChatFixture.waitFor(main) { MessageListViewModel.messageList.firstOrNull()?.msg == "Again" }
        // The count stays at 22, so the update does not cut the list back to its first page.
        assertEquals(22, list.adapter!!.itemCount)
    }

    @Test
    fun aReusedRowKeepsTheUserOfItsNewMessage() {
        val fromBob = HSMessage("t1", mapOf("m" to "From Bob", "s" to "bob", "r" to me, "ts" to now))
        val fromCarl = HSMessage("t2", mapOf("m" to "From Carl", "s" to "carl", "r" to me, "ts" to now - 1))
        // Carl's details are fetched before any binding; Bob's arrive only after the row has been
        // rebound.
        fromCarl.fetchUserDetails()
        TestSupport.idle()
        MessageListViewModel.messageList = mutableListOf(fromBob, fromCarl)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val adapter = MessageAdapter(LayoutInflater.from(app), null, object : MessageRecyclerViewClickListener {
            override fun recyclerViewListClicked(v: View, position: Int, user: MSUser) {}
        })
        val holder = adapter.createViewHolder(FrameLayout(app), 0)
        adapter.bindViewHolder(holder, 0)
        // The row is reused for Carl before Bob's details arrive.
        adapter.bindViewHolder(holder, 1)
        fromBob.fetchUserDetails()
        TestSupport.idle()
        // Bob's details arriving late must not overwrite the row that is now bound to Carl.
        assertEquals("Carl X", holder.itemView.findViewById<TextView>(R.id.name_textview).text.toString())
    }

    @Test
    fun olderThreadsWithoutMembersAreMigratedAndListed() {
        val tid = ChatFixture.thread(me, "bob")
        // A thread with no g field, listed only in my chatList.
        FirebaseFirestore.getInstance().collection("messages").document(tid)
            .set(mapOf("m" to "From before", "s" to "bob", "r" to me, "ts" to now, "a" to true))
        FirebaseFirestore.getInstance().collection("chatUsersList").document(me).update("chatList", FieldValue.arrayUnion("bob"))
        TestSupport.idle()
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { ChatFixture.rowOf(list, "Bob") != null }
        assertEquals("From before", ChatFixture.rowOf(list, "Bob")!!.findViewById<TextView>(R.id.message_textview).text.toString())
        // Listing the thread writes its member list g, with me first and then bob.
        assertEquals(listOf(me, "bob"), ChatFixture.doc("messages/$tid")!!["g"])
    }

    @Test
    fun conversationsShowUnblockedFirstThenNewest() {
        // Carl's thread is the newest but is blocked; bob's and dan's threads are older.
        ChatFixture.seedChat(me, "carl", "carl", "Blocked one", read = true, ts = now - 10)
        ChatFixture.seedChat(me, "bob", "bob", "Older", read = true, ts = now - 30)
        ChatFixture.seedChat(me, "dan", "dan", "Oldest", read = true, ts = now - 40)
        ChatFixture.block(me, "carl")
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { ChatFixture.rowNames(list).size == 3 }

        // Dan writes again: his thread becomes the newest; Carl, blocked, stays last.
        ChatFixture.seedChat(me, "dan", "dan", "New from Dan", read = false, ts = now)
        ChatFixture.waitFor(main) { ChatFixture.rowNames(list) == listOf("Dan X", "Bob X", "Carl X") }
        assertEquals(listOf("Dan X", "Bob X", "Carl X"), ChatFixture.rowNames(list))
        val danRow = ChatFixture.rowOf(list, "Dan")!!
        assertEquals("New from Dan", danRow.findViewById<TextView>(R.id.message_textview).text.toString())
        // The blue dot marks the unread new message, and the block icon marks Carl's row.
        assertEquals(View.VISIBLE, danRow.findViewById<View>(R.id.blue_dot_view).visibility)
        assertEquals(View.VISIBLE, ChatFixture.rowOf(list, "Carl")!!.findViewById<View>(R.id.block_imageview).visibility)
    }

    @Test
    fun newMessagesStillRaiseTheBadgeAfterHomeStopsAndStartsAgain() {
        ChatFixture.seedChat(me, "bob", "bob", "Hi", read = true, ts = now - 30)
        val home = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java)).setup()
        val main = home.get()
        // waitFor runs until threadListener holds an entry, both before and after Home stops and
        // starts.
        ChatFixture.waitFor(main) { MessageManagerFirebase.threadListener.isNotEmpty() }
        home.pause().stop()
        home.start().resume()
        ChatFixture.waitFor(main) { MessageManagerFirebase.threadListener.isNotEmpty() }
        // A new unread message written after the restart must still raise the badge on Home.
        FirebaseFirestore.getInstance().collection("messages").document(ChatFixture.thread(me, "bob"))
            .set(mapOf("m" to "Back again", "s" to "bob", "r" to me, "ts" to now, "a" to false, "g" to listOf(me, "bob")))
        ChatFixture.waitFor(main) { main.findViewById<View>(R.id.badge_text_view) != null }
        assertNotNull(main.findViewById<View>(R.id.badge_text_view))
    }
}
