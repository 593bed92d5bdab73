package com.alvomex.merosathi.ui.chat

import android.util.Log
import com.alvomex.merosathi.ui.messages.Message
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

/// messages listener
class MessagesSnapshotListener internal constructor(
    private val activity: ChatActivity
) :
    EventListener<QuerySnapshot> {
    // function finds new messages when recieved
    override fun onEvent(
        querySnapshot: QuerySnapshot?,
        e: FirebaseFirestoreException?
    ) {
        // Firestore passes a null snapshot with the error in e. Returning early leaves the cursor
        // and the message list unchanged.
        if (querySnapshot == null) {
            // failure
            Log.d(
                "Chat messages",
                "Error fetching document: $e"
            )
            return
        }
        // check if this snapshot has last document sent with it or not
        if (activity.msgsListInternal.size > 0) {
            // Later snapshots hold messages already shown: the cursor stays where the first page
            // or loadMoreMessages put it.
        } else if (querySnapshot.documents.size < activity.messageQueryLimit) {
            // no more items
            activity.lastSnapshot = null
        } else {
            // A full page (at least messageQueryLimit documents) means older messages may remain, so
            // the last document becomes the paging cursor. With the limit of 5, 5 documents set the
            // cursor and 3 clear it.
            activity.lastSnapshot =
                querySnapshot.last()
        }

        val msgs = java.util.ArrayList<Message>()
        // The first snapshot fills the empty list from all documents. Later snapshots only add new
        // documents. If the first snapshot has no documents, the next one also takes this path.
        if (activity.msgsListInternal.size == 0) {

            for (doc in querySnapshot.documents) {
                val data = doc.data!!
                val id = doc.id
                val message = data["m"] as? String
                val sender = data["s"] as? String
                val reciever = data["r"] as? String
                // Only a Double is accepted. A timestamp stored as an integer comes back as Long,
                // fails the cast and becomes 0.0.
                val ts = data["ts"] as? Double
                val url = data["url"] as? String
                val m = Message(
                    message ?: "",
                    reciever ?: "",
                    sender ?: "",
                    ts ?: 0.0, id, url

                )
                m.id = (doc.id)
                msgs.add(m)
            }
            activity.msgsListInternal.addAll(msgs)
            activity.loadMessagesToAdapter(msgs)
            // Paging is registered only after the first page is loaded, so older pages are
            // requested on scroll.
            activity.messagesListAdapter.setLoadMoreListener { page, totalItemsCount ->
                activity.loadMoreMessages();
            }
        } else {
            // check if new messages are added,
            // note for the first load list was empty, so this part is skipped
            for (change in querySnapshot.documentChanges) {
                // Modified and removed documents are ignored, so edits or deletions never reach
                // the list.
                if (change.type == DocumentChange.Type.ADDED) {
                    val data = change.document.data
                    val id = change.document.id
                    val message = data["m"] as? String
                    val sender = data["s"] as? String
                    val reciever = data["r"] as? String
                    val ts = data["ts"] as? Double
                    val url = data["url"] as? String
                    val m = Message(
                        message ?: "",
                        reciever ?: "",
                        sender ?: "",
                        ts ?: 0.0, id, url
                    )
                    // got new message
                    activity.appendSingleMessage(m)
                    // The adapter is updated first, then the tracked list, which keeps the size
                    // check above non-zero.
                    activity.msgsListInternal.add(m)
                }
            }
        }
    }


}
