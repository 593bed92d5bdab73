package com.alvomex.merosathi.ui.community

import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import unnamed.Constants

// Runs on the question's subscription document (field "s": the ids of everyone who asked or
// replied). Sends each of them but the replier a reply notification, then subscribes the replier.
class ReplyQuestionSuccessListener(val listener: SubmitReplySuccessListener, val question: AQuestion?) :
    OnSuccessListener<DocumentSnapshot> {
    override fun onSuccess(documentSnapshot: DocumentSnapshot) {
        val me = Shared.currentUser.id
        val subscribers = (documentSnapshot.data?.get("s") as? List<*>)?.filterIsInstance<String>() ?: listOf()
        question?.subscriptionLists = subscribers.toMutableList()
        // An anonymous reply carries no name, so Notifs shows "A new reply has been posted to:".
        val name = if (listener.anon) "" else Shared.currentUser.fullName()
        val notif = hashMapOf<String, Any>(
            "t" to "r",
            "qid" to listener.questionId,
            "c" to CategoryTypeHelper.getCategoryKey(question?.category ?: CategoryType.general),
            "i" to (question?.question ?: ""),
            "n" to name,
            "by" to me,
            "ts" to listener.dateTimeStamp
        )
        for (subscriber in subscribers) {
            if (subscriber == me) continue
            listener.db.collection("notifs").document(subscriber).collection("notifs").add(notif)
        }
        listener.db.collection(Constants.subscriptionLists).document(listener.questionId)
            .set(hashMapOf("s" to FieldValue.arrayUnion(me)), SetOptions.merge())
    }
}
