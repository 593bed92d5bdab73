/*
 * Runs once a reply document has been stored in Firestore. It updates the parent question's
 * document and mirrors those changes on the in-memory SharedQuestions.replyQuestion, so the reply
 * shows without a reload. It then broadcasts a local new-answer intent, passes the question's
 * subscription list to ReplyQuestionSuccessListener, records the question id in the recent updates
 * document and closes ReplyActivity. None of the Firestore writes is awaited.
 */
package com.alvomex.merosathi.ui.community

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import unnamed.Constants

// Callback when the new reply has been saved to the DB.
class SubmitReplySuccessListener(
    val activity: ReplyActivity,
    val db: FirebaseFirestore,
    val collectionName: String,
    val questionId: String,
    val dateTimeStamp: Double,
    val data: HashMap<String, Any>,
    val anon: Boolean
) :
    OnSuccessListener<DocumentReference> {
    override fun onSuccess(documentReference: DocumentReference) {
        val answerId = documentReference.id

        // Take note of the newest answer's id and update timestamps and number of answers.
        val ref = db.collection(collectionName).document(questionId)
        // FieldValue.increment adds 1 on the server, so replies posted at the same time each
        // count.
        ref.update(
            hashMapOf(
                "lt" to dateTimeStamp,
                "aid" to answerId,
                "n" to FieldValue.increment(1L)
            )
        )

        // Artificially construct AnAnswer and display it to the user.
        val displayAnswer = AnAnswer(answerId, data)
        displayAnswer.questionId = questionId
        val question = SharedQuestions.replyQuestion
        question?.displayAnswerId = answerId
        question?.latestTimeStamp = dateTimeStamp
        // If question is null, every assignment is skipped; otherwise, for example, 2.0 becomes
        // 3.0.
        question?.numberOfAnswers = (question?.numberOfAnswers ?: 0.0) + 1.0
        question?.displayAnswer = displayAnswer
        question?.displayAnswer?.author = Shared.currentUser
        // Index 0 puts the newest reply at the head of the list.
        question?.allAnswers?.add(0, displayAnswer)

        // Notify listeners that a new answer was posted.
        MeroSathiApplication.context.also {
            val newAnswerIntent = Intent(Constants.newAnswerPosted)
            LocalBroadcastManager.getInstance(it).sendBroadcast(
                newAnswerIntent
            )
        }
        val subsRef = db.collection(Constants.subscriptionLists).document(questionId)
        // The fetch is asynchronous, so ReplyQuestionSuccessListener runs after the activity may
        // have finished.
        subsRef.get().addOnSuccessListener(ReplyQuestionSuccessListener(this, question))

        // Update recent updates document.
        val updates = hashMapOf(
            "cid" to questionId
        )
        db.collection(Constants.recentUpdates)
            .document(Constants.recentUpdates)
            .update(updates)

        Toast.makeText(activity, "Your reply has been posted!", Toast.LENGTH_SHORT).show()
        // Finishing right after showing the toast still lets it appear.
        activity.finish()
    }
}
