/*
 * Keeps the current user's message threads in one process-wide list, loaded from Firestore
 * "messages" documents whose "g" array holds the user's id, newest "ts" first, queryLimit per
 * page. fetchData attaches one snapshot listener for the first page and rebuilds the list on each
 * event, while fetchNextBatchData pages further with one-time reads after
 * currentQueryDocumentSnapshot and appends. isFetching and messageTabListeners keep loads from
 * overlapping, so reset has to run before fetchData can listen again. The remaining methods
 * migrate old chat lists, mark threads read and delete chats in the same collection.
 */
package com.alvomex.merosathi.ui.messages

import android.content.Context
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

object MessageListViewModel {
    /**
     * First-page loads replace this list with a new object, while paging appends to it, so a
     * reference held from before a replacement goes stale.
     */
    var messageList: MutableList<HSMessage> = mutableListOf()
    /**
     * Paging cursor. Null means no page has been loaded yet or the last page came back short, and
     * fetchNextBatchData does nothing while it is null.
     */
    var currentQueryDocumentSnapshot: QueryDocumentSnapshot? = null
    var query: Query? = null
    /**
     * Page size, used both as the query limit and to decide whether another page may exist. For
     * example, 20 of 20 documents keeps paging on, and 13 ends it.
     */
    var queryLimit: Long = 20
        private set
    /**
     * Non-null while the first-page listener is attached, which makes fetchData return at once.
     */
    var messageTabListeners: ListenerRegistration? = null
    var isFirstLoad: Boolean = true
    var isFetching: Boolean = false

    /**
     * Runs on first access to the object, so the query captures the id Shared.currentUser has at
     * that moment. reset rebuilds the query for whoever is current later.
     */
    init {
        queryLimit = 20
        messageList = mutableListOf()
        isFirstLoad = true
        query =
            FirebaseFirestore.getInstance().collection("messages")
                .whereArrayContains("g",Shared.currentUser.id)
                .orderBy("ts", Query.Direction.DESCENDING).limit(queryLimit)

    }

    fun fetchData(completion: (() -> Unit)? = null) {
        // A call made while loading or listening is ignored, and so is its completion.
        if (isFetching || messageTabListeners != null) return
        isFetching = true
        query?.let {
            messageTabListeners = it.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(
                    snapshot: QuerySnapshot?,
                    error: FirebaseFirestoreException?
                ) {
                    if (error != null) return
                    val data = snapshot ?: return
                    val documents = data.documents
                    // No threads found although the user has chats: migrate them, then listen again
                    if (documents.isEmpty() && Shared.currentUser.chatList.isNotEmpty()) {
                        // makeChangesForChatList calls this block only when it issues updates.
                        // Once its preference flag is set, it returns without calling it, so no
                        // reset or refetch follows.
                        makeChangesForChatList {
                            reset()
                            fetchData(completion)
                        }
                        return
                    }
                    // On the first event, the cursor is set from the page size. For example, 20
                    // documents at limit 20 set it to the last one, and 7 documents leave it null.
                    if (isFirstLoad) {
                        if (documents.size < queryLimit) {
                            currentQueryDocumentSnapshot = null
                        } else {
                            // The results are ordered by descending "ts", so the last document is
                            // the oldest thread on the page, and the next page starts after it.
                            currentQueryDocumentSnapshot = data.last()
                        }
                        val messages = mutableListOf<HSMessage>()
                        for (document in documents) {
                            val docData = document.data ?: continue
                            val message = HSMessage(document.id, docData.toMap())
                            // The completion below is invoked without waiting on this empty
                            // callback.
                            message.fetchUserDetails {
                            }
                            messages.add(message)
                        }
                        messageList = messages
                        // isFetching is cleared only on the first event, and later events leave it
                        // as it is.
                        isFetching = false
                        isFirstLoad = false
                        completion?.invoke()
                    } else {
                        var messages = mutableListOf<HSMessage>()
                        for (document in documents) {
                            val docData = document.data ?: continue
                            val message = HSMessage(document.id, docData.toMap())
                            // Later snapshot events rebuild the first page; messages already
                            // present keep their loaded userDetails instead of fetching them again.
                            if (messageList.find { it.id == message.id } == null) {
                                message.fetchUserDetails {
                                }
                            } else {
                                message.userDetails =
                                    messageList.find { it.id == message.id }?.userDetails
                            }
                            messages.add(message)
                        }
                        // Messages paged in below the first page stay after it.
                        messages.addAll(messageList.filter { old -> messages.none { it.id == old.id } })
                        messageList = messages
                        completion?.invoke()
                    }
                }
            })
        }
    }

    fun fetchNextBatchData(completion: (() -> Unit)? = null) {
        // Needs the cursor that an earlier full page left behind.
        if (currentQueryDocumentSnapshot == null || isFetching) return
        currentQueryDocumentSnapshot?.let {
            isFetching = true
            // The stored query is replaced by the paged one, so only reset restores the first-page
            // query. The query keeps its limit, so each read returns at most queryLimit documents.
            query = query?.startAfter(it)
            query?.get()?.addOnSuccessListener {
                val data = it ?: return@addOnSuccessListener
                val documents = data.documents
                if (documents.size < queryLimit) {
                    currentQueryDocumentSnapshot = null
                } else {
                    currentQueryDocumentSnapshot = it.last()
                }
                val messages = mutableListOf<HSMessage>()
                for (document in documents) {
                    val docData = document.data ?: continue
                    val message = HSMessage(document.id, docData.toMap())
                    message.fetchUserDetails {
                    }
                    messages.add(message)
                }
                // Older pages are appended after whatever the listener most recently put in the
                // list.
                messageList.addAll(messages)
                isFetching = false
                completion?.invoke()
            }?.addOnFailureListener {
                // A failed page leaves the cursor as it was, so the next scroll asks for it again.
                isFetching = false
            }
        }
    }

    fun reset() {
        // Clears the list and the paging cursor, removes the snapshot listener and rebuilds the
        // first-page query, so the fetchData that follows listens afresh.
        messageList = mutableListOf()
        currentQueryDocumentSnapshot = null
        query = FirebaseFirestore.getInstance().collection("messages").whereArrayContains("g",Shared.currentUser.id).orderBy("ts", Query.Direction.DESCENDING).limit(queryLimit)
        // The listener is removed before the field is cleared, so the old listener stops
        // delivering events before a new one is attached.
        messageTabListeners?.remove()
        messageTabListeners = null
        isFirstLoad = true
        isFetching = false
    }

    /**
     * One-time migration. For each id in chatList, it sets "g" on the shared thread document to
     * both participants, so the main query starts matching it. A preference flag keeps the
     * migration from running again.
     */
    fun makeChangesForChatList(completion: (() -> Unit)?) {
        val sharedPreferences =
            MeroSathiApplication.getContext().getSharedPreferences(
                "DidChangeForChatHS",
                Context.MODE_PRIVATE
            )
        val didChange = sharedPreferences.getBoolean("DidChangeForChatHS", false)
        if (didChange) return
        var didAllUpdated = false
        // Without a current user id, no thread id can be built.
        if (Shared.currentUser.id.isEmpty()) return
        val forUserId = Shared.currentUser.id
        for (chatId in Shared.currentUser.chatList) {
            // Thread id joins both user ids, smaller one first
            val threadId =
                if (forUserId.compareTo(chatId) < 0) "$forUserId$chatId" else "$chatId$forUserId"
            didAllUpdated = true
            val data = listOf(forUserId, chatId)
            val messageRef =
                FirebaseFirestore.getInstance().collection("messages").document(threadId)
            // The update is not awaited, and the completion runs as soon as all updates are
            // issued.
            messageRef.update("g", data)
        }
        // With an empty chatList, neither the completion runs nor the flag is set, so the
        // migration is tried again on the next empty snapshot.
        if (didAllUpdated) {
            completion?.invoke()
            val editor = sharedPreferences.edit()
            editor.putBoolean("DidChangeForChatHS", true)
            editor.commit()
        }
    }

    fun markThreadAsReadIfNeeded(threadId: String, completion: (() -> Unit)? = null) {
        // Only threads already in the loaded list can be marked.
        val message = messageList.find { it.threadId == threadId } ?: return
        if (message.receiverId != Shared.currentUser.id) return
        // A null read flag counts as unread.
        if (message.isReadByReceiver == true) return
        if (message.threadId.isEmpty()) return
        val messageRef = FirebaseFirestore.getInstance().collection("messages").document(
            message.threadId
        )
        messageRef.update("a", true)
        // The local flag is set without waiting for the write to finish, so a repeated call
        // returns early.
        message.isReadByReceiver = true
        completion?.invoke()
    }

    fun deleteChat(message: HSMessage) {
        if (Shared.currentUser.id.isEmpty()) return
        val db = FirebaseFirestore.getInstance()
        val currentUserID = Shared.currentUser.id
        val threadId = message.threadId
        // The id is empty when userDetails has not been loaded or carries no id.
        val friendsID: String = if (message.userDetails?.id != null) {
            message.userDetails?.id.toString()
        } else {
            ""
        }

        // Takes the friend out of the current user's own chatList document.
        if (friendsID.isNotEmpty()) {
            db.collection("chatUsersList").document(currentUserID)
                .update("chatList", FieldValue.arrayRemove(friendsID))
        }

        // Without a friend id, the whole thread document is deleted. Otherwise only the current
        // user is removed from "g", so the thread drops out of this user's query but stays for the
        // other participant.
        if (friendsID.isEmpty()) {
            db.collection("messages").document(threadId)
              .delete()
        } else {
            db.collection("messages").document(message.threadId)
                .update("g", FieldValue.arrayRemove(Shared.currentUser.id))
        }
    }

}
