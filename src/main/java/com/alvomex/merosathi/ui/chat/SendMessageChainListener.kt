/*
 * Runs when an earlier task succeeds and adds newData to the thread's chats subcollection. The
 * success and failure listeners it attaches read this object's fields.
 */
package com.alvomex.merosathi.ui.chat

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore

class SendMessageChainListener(val activity: ChatActivity, private val chatRef: DocumentReference, val newData: MutableMap<String, Any>, val receiverId: String, val db: FirebaseFirestore, val senderId: String, val onSucess: () -> Unit, val onFail: () -> Unit) : OnSuccessListener<Void> {
    /**
     * The Void result is ignored; only the success signal matters.
     */
    override fun onSuccess(v: Void?) {
        chatRef.collection("chats").add(newData)
                .addOnSuccessListener(SendMessageChainSuccessListener(this))
                .addOnFailureListener(SendMessageChainFailureListener(this))
    }
}
