package com.alvomex.merosathi.ui.chat

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.jvm.internal.Ref

/**
 * After chatRef is written, adds the message; the chained listeners read ids, db and callbacks
 * from here.
 */
class SendMessageChainListener(val activity: ChatActivity, private val chatRef: DocumentReference, val newData: Ref.ObjectRef<MutableMap<String, Any>>, val receiverId: String, val db: FirebaseFirestore, val senderId: String, val onSucess: () -> Unit, val onFail: () -> Unit) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        chatRef.collection("chats").add(newData.element)
                .addOnSuccessListener(SendMessageChainSuccessListener(this))
                .addOnFailureListener(SendMessageChainFailureListener(this))
    }
}
