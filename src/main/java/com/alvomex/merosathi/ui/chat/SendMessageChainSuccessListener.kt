/*
 * Completes a first message: records the partner in local and both users' stored chatList arrays,
 * adds the partner user, reloads messages, then reports success.
 */
package com.alvomex.merosathi.ui.chat

import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue

class SendMessageChainSuccessListener(private val listener: SendMessageChainListener) : OnSuccessListener<DocumentReference> {
    override fun onSuccess(reference: DocumentReference?) {
        Shared.currentUser.chatList.add(listener.receiverId)
        // arrayUnion adds an id only if it is absent, so a repeat leaves one entry.
        listener.db.collection("chatUsersList").document(listener.senderId).update("chatList", FieldValue.arrayUnion(listener.receiverId))
        listener.db.collection("chatUsersList").document(listener.receiverId).update("chatList", FieldValue.arrayUnion(listener.senderId))
        Shared.currentUser.chatMSUsersList.add(listener.activity.partnerUser)
        listener.activity.loadMessages()
        listener.onSucess()
    }
}
