/*
 * Keeps the signed-in user's chat list, block lists and per-thread latest messages in step with
 * Firestore. loadChatList puts one snapshot listener on the user's chatUsersList document. Its
 * first snapshot fills the lists on Shared.currentUser and runs loadAllChatUser, while later
 * snapshots only fetch ids that were not seen before, through getChatUserDataWithId. Each chat
 * user then gets a listener on its messages thread from getLatestInfoFor, which sets the latest
 * text, time stamp, new-message flag and badge count, then sends a local broadcast.
 * removeListeners has to run before loadChatList can register again.
 */
package com.alvomex.merosathi.ui.messages

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.gson.Gson
import unnamed.Constants

object MessageManagerFirebase {

    var chatList: Array<String> = Array(0) {""}
    var blockedUserList: Array<String> = Array(0) {""}
    var blockedMeUserList: Array<String> = Array(0) {""}
    /**
     * Collects every thread listener made by getLatestInfoFor, so that removeListeners can detach
     * them all.
     */
    var threadListener: Array<ListenerRegistration> = Array(0) {_ -> ListenerRegistration {}}
    /**
     * Picks the full-load branch in loadChatList when true; it is set false there on the first
     * snapshot and set back to true by removeListeners.
     */
    var firstLoad: Boolean = true
    var chatListListeners: ListenerRegistration? = null
    var listener: ListenerRegistration? = null

    /**
     * Returns without calling completion while a listener already exists or there is no user id;
     * once registered, completion can run again on every later snapshot.
     */
    fun loadChatList(completion: () -> Unit) {
        if (chatListListeners != null) {
            return
        } else if (Shared.currentUser == null) {
            return
        } else if (Shared.currentUser.id == "") {
            return
        } else {
            val currentUser = Shared.currentUser
            val currentId = Shared.currentUser.id

            val db = FirebaseFirestore.getInstance()
            val docRef = db.collection("chatUsersList").document(currentId)

            chatListListeners = docRef.addSnapshotListener { snapshot, e ->
                if (e != null || snapshot == null || snapshot.data == null) {
                    completion()
                    Log.d("MMF loadChatList", "Error fetching document: $e")
                    return@addSnapshotListener
                }

                snapshot.data?.let { data ->
                    // The block lists are read afresh from each snapshot, so an unblock drops out.
                    Shared.currentUser.blockedUserList.clear()
                    Shared.currentUser.blockedMeUserList.clear()
                    // Even with three ids already in chatList, the first snapshot after
                    // removeListeners takes the full branch because firstLoad is true again.
                    if (currentUser.chatList.count() > 0 && !firstLoad) {
                        //So wee have data in the chat list already now lets get whoevers not and get their data
                        val holdTheChatArray = currentUser.chatList

                        (data["chatList"] as? MutableList<*>)?.forEach {
                            if (it is String) {
                                if (!holdTheChatArray.contains(it)) {
                                    this.getChatUserDataWithId(it)
                                    holdTheChatArray.add(it)
                                }
                            }
                        }

                        (data["blocked"] as? MutableList<*>)?.forEach {
                            if (it is String && !Shared.currentUser.blockedUserList.contains(it)) {
                                Shared.currentUser.blockedUserList.add(it)
                            }
                        }

                        (data["blockedMe"] as? MutableList<*>)?.forEach {
                            if (it is String && !Shared.currentUser.blockedMeUserList.contains(it)) {
                                Shared.currentUser.blockedMeUserList.add(it)
                            }
                        }
                        completion()
                    } else {
                        // Cleared before loading, so that every later snapshot takes the
                        // incremental branch above.
                        this.firstLoad = false
                        (data["chatList"] as? MutableList<*>)?.forEach {
                            if (it is String && !Shared.currentUser.chatList.contains(it)) {
                                Shared.currentUser.chatList.add(it)
                            }
                        }
                        (data["blocked"] as? MutableList<*>)?.forEach {
                            if (it is String && !Shared.currentUser.blockedUserList.contains(it)) {
                                Shared.currentUser.blockedUserList.add(it)
                            }
                        }

                        (data["blockedMe"] as? MutableList<*>)?.forEach {
                            if (it is String && !Shared.currentUser.blockedMeUserList.contains(it)) {
                                Shared.currentUser.blockedMeUserList.add(it)
                            }
                        }

                        //First load or empty chat list, so load every chat user
                        this.loadAllChatUser {
                            completion()
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds chatMSUsersList from chatList, and completion runs before the asynchronous fetches
     * for uncached users have finished.
     */
    fun loadAllChatUser(completion: () -> Unit) {
        if (Shared.currentUser == null) {
            return
        } else if (Shared.currentUser.id == "") {
            return
        }

        val currentUser = Shared.currentUser
        if (currentUser.chatList.count() < 1) {
            completion()
        } else {
            // A fresh list keeps repeated full loads from adding the same users twice.
            currentUser.chatMSUsersList = ArrayList()
            currentUser.chatList.forEach {
                //Try to get from stale data
                val su: MSUser? = currentUser.checkToSeeIfUserIsAlreadyAvailable(it)
                if (su == null) {
                    //Get data
                    this.getChatUserDataWithId(it)
                } else {
                    if (currentUser.wasUserBlockedWith(it)) {
                        su.wasBlocked = true
                    }
                    currentUser.chatMSUsersList.add(su)
                    // A cached user still needs a thread listener for its latest message.
                    this.getLatestInfoFor(su)
                }
            }
            completion()
        }
    }

    /**
     * Reads users/userId once, maps it to MSUser, adds it to chatMSUsersList and starts its thread
     * listener; on failure it only prints the error.
     */
    fun getChatUserDataWithId(userId: String) {
        if (Shared.currentUser.id == "") {
            return
        }

        val currentUser: MSUser = Shared.currentUser

        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("users").document(userId)
        docRef.get()
            .addOnSuccessListener {
                Log.e("User", it.data.toString())
                val tempUser = it.toObject(MSUser::class.java)

                // The id is taken from the requested userId, not from the document body.
                tempUser?.id = userId

                tempUser?.let {
                    if (currentUser.wasUserBlockedWith(userId)) {
                        it.wasBlocked = true
                    }
                    it.loadProfileImage {

                    }
                    // Checked by id, so a user who was already added by loadAllChatUser is not
                    // added again.
                    if (currentUser.chatMSUsersList.firstOrNull { u -> u.id == it.id } == null) {
                        Shared.currentUser.let { u ->
                            u.chatMSUsersList.add(it)
                        }
                    }
                    this.getLatestInfoFor(it)
                }


            }
            .addOnFailureListener { exception ->
                print("get failed with $exception")
            }
    }

    fun getLatestInfoFor(chatUser: MSUser) {
        if (Shared.currentUser == null) {
            return
        }
        val currentUser = Shared.currentUser

        //The thread id is both user ids, lowest first
        val userId = currentUser.id
        val chatUserId = chatUser.id

        // Strings compare lexically: with ids "b7" and "a3", "b7" > "a3", giving "a3b7"; both
        // participants work out the same document id.
        val threadId = if (userId > chatUserId) chatUserId + userId else userId + chatUserId
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("messages").document(threadId)

        val listener = docRef.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null || snapshot.data == null) {
                Log.d("MMF getLatestInfoFor", "Error fetching document: $e")
                return@addSnapshotListener
            }

            val message  = snapshot.data!!
            //We know there is data now lets add it in.
            chatUser.latestMessage = (message["m"] as? String ?: "Attachment: 1 image")
            chatUser.latestTimeStamp = (message["ts"] as? Double ?: 0.0)

            // When ts is unchanged the flag keeps its old value; when it changes, a message from
            // this user clears it and one from anyone else sets it and adds one to badgeCount.
            if (this.doesUserHaveNewMessages(chatUserId, message)) {
                val lastSender = message["s"] as? String
                if (lastSender != null && lastSender == userId) {
                    chatUser.newMessages = false
                } else {
                    chatUser.newMessages = true
                    Shared.currentUser.badgeCount++
                }
            }
            val ctx = MeroSathiApplication.getContext()
            if (ctx != null) {
                // Sent on every snapshot, even one with no new messages, so listeners can refresh
                // the chat rows.
                val intent = Intent(Constants.didRecieveChatUser)
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent)
            }
        }
        // += builds a new array with the listener appended.
        this.threadListener += listener
    }

    //Latest message loading
    private var PREF_NAME = "Latest-messages"
    private var PRIVATE_MODE = Context.MODE_PRIVATE

    /**
     * Caches the latest message map as JSON under the chat user's id. The first sighting stores it
     * and returns false, an unchanged ts returns false, and a changed ts overwrites the cache and
     * returns true, so cached ts 100.0 followed by 105.0 gives true.
     */
    fun doesUserHaveNewMessages(chatUserId: String, messageData: Map<String, Any>): Boolean {
        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences(PREF_NAME,
            PRIVATE_MODE
        )
        val editor = sharedPref?.edit()
        val latestMessage = sharedPref?.getString(chatUserId, "")
        if (latestMessage == "") {
            editor?.putString(chatUserId, Gson().toJson(messageData))
            // commit writes synchronously, so the next snapshot for this user compares against the
            // value stored here.
            editor?.commit()
            return false
        } else {
            val message = Gson().fromJson(latestMessage, Message::class.java)
            if (message.ts == messageData["ts"]) {
                return false
            } else {
                editor?.putString(chatUserId, Gson().toJson(messageData))
                editor?.commit()
                return true
            }
        }
    }

    /**
     * Detaches the chat-list listener and every thread listener; the cached preferences and the
     * lists on Shared.currentUser are left as they are.
     */
    fun removeListeners() {
        this.chatListListeners?.remove()
        this.threadListener.forEach {
            it.remove()
        }
        // Cleared, so that the next loadChatList adds the chat list and every thread again.
        chatListListeners = null
        threadListener = emptyArray()
        firstLoad = true
    }
}
