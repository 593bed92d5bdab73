package com.alvomex.merosathi

import android.view.View
import android.widget.TextView
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.messages.HSMessage
import com.alvomex.merosathi.ui.messages.MessageManagerFirebase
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
    private lateinit var me: String
    private val now = System.currentTimeMillis() / 1000.0

    @Before
    fun setUp() {
        TestSupport.reset()
        me = ChatFixture.signInMe("me@rules.example")
        TestSupport.seedUser(me, "firstName" to "Asha", "profileImageUrl" to "file:///none/me.jpg")
        ChatFixture.chatList(me)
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
        input.getChildAt(2).performClick()
        TestSupport.idle()
    }

    @Test
    fun threadIdJoinsBothUidsSmallerFirst() {
        assertEquals("a3b7", HSMessage("1", mapOf("s" to "b7", "r" to "a3")).threadId)
        assertEquals("a3b7", HSMessage("2", mapOf("s" to "a3", "r" to "b7")).threadId)
        assertEquals("", HSMessage("3", mapOf("s" to "a3")).threadId)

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
        ChatFixture.block(me, "carl")
        ChatFixture.block("dan", me)
        val main = ChatFixture.launchMainWith(null, null, me)

        val enabled = listOf("Bob", "Carl", "Dan").map { name ->
            val input = ChatFixture.openChatFromRow(main, name).findViewById<MessageInput>(R.id.inputBar)
            input.isEnabled && input.inputEditText.isEnabled
        }
        assertEquals(listOf(true, false, false), enabled)
    }

    @Test
    fun conversationsLoadTheNextPageOnlyNearTheEnd() {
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
        assertEquals(20, list.adapter!!.itemCount)

        list.scrollToPosition(19)
        ChatFixture.waitFor(main) { list.adapter!!.itemCount == 22 }
        assertEquals(22, list.adapter!!.itemCount)
    }

    @Test
    fun olderThreadsWithoutMembersAreMigratedAndListed() {
        val tid = ChatFixture.thread(me, "bob")
        FirebaseFirestore.getInstance().collection("messages").document(tid)
            .set(mapOf("m" to "From before", "s" to "bob", "r" to me, "ts" to now, "a" to true))
        FirebaseFirestore.getInstance().collection("chatUsersList").document(me).update("chatList", FieldValue.arrayUnion("bob"))
        TestSupport.idle()
        val main = ChatFixture.launchMainWith(null, null, me)
        val list = ChatFixture.openMessagesTab(main)
        ChatFixture.waitFor(main) { ChatFixture.rowOf(list, "Bob") != null }
        assertEquals("From before", ChatFixture.rowOf(list, "Bob")!!.findViewById<TextView>(R.id.message_textview).text.toString())
        assertEquals(listOf(me, "bob"), ChatFixture.doc("messages/$tid")!!["g"])
    }

    @Test
    fun conversationsShowUnblockedFirstThenNewest() {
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
        assertEquals(View.VISIBLE, danRow.findViewById<View>(R.id.blue_dot_view).visibility)
        assertEquals(View.VISIBLE, ChatFixture.rowOf(list, "Carl")!!.findViewById<View>(R.id.block_imageview).visibility)
    }

    @Test
    fun newMessagesStillRaiseTheBadgeAfterHomeStopsAndStartsAgain() {
        ChatFixture.seedChat(me, "bob", "bob", "Hi", read = true, ts = now - 30)
        val home = TestSupport.open(Robolectric.buildActivity(MainActivity::class.java)).setup()
        val main = home.get()
        ChatFixture.waitFor(main) { MessageManagerFirebase.threadListener.isNotEmpty() }
        home.pause().stop()
        home.start().resume()
        ChatFixture.waitFor(main) { MessageManagerFirebase.threadListener.isNotEmpty() }
        FirebaseFirestore.getInstance().collection("messages").document(ChatFixture.thread(me, "bob"))
            .set(mapOf("m" to "Back again", "s" to "bob", "r" to me, "ts" to now, "a" to false, "g" to listOf(me, "bob")))
        ChatFixture.waitFor(main) { main.findViewById<View>(R.id.badge_text_view) != null }
        assertNotNull(main.findViewById<View>(R.id.badge_text_view))
    }
}
