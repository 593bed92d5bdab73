/*
 * Shows the stored answer text with the image tag and edited marker stripped. On save it rebuilds
 * the text from the edited words, the original image tag and the marker. The whole text is written
 * to field "r" of the answer document, and the in-memory answer is changed and the refresh
 * broadcast sent only after that write succeeds. SharedQuestions must already hold both the
 * question and the answer when this screen opens.
 */
package com.alvomex.merosathi.ui.community

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.Constants

/**
 * Edits one's own answer (SharedQuestions.editReplyAnswer to editReplyAnswerToQuestion). The saved
 * text keeps any image tag and ends with the "(HSCOMIMAGE:Edited)" marker, shown as "(Edited)".
 */
class EditReplyActivity : AppCompatActivity() {
    val imagePattern = Regex("\\[HSCOMIMAGE: https://firebasestorage.*\\]")
    val editedMarker = "(HSCOMIMAGE:Edited)"
    lateinit var replyEditText: EditText
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Edit Reply"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_edit_reply)

        replyEditText = findViewById(R.id.edit_reply_edittext)
        val oldText = SharedQuestions.editReplyAnswer?.answerText ?: ""
        replyEditText.setText(imagePattern.replace(oldText, "").replace(editedMarker, "").trim())
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { saveReply() }
    }

    fun saveReply() {
        // If either shared value is null the screen just closes and nothing is written.
        val question = SharedQuestions.editReplyAnswerToQuestion ?: return finish()
        val answer = SharedQuestions.editReplyAnswer ?: return finish()
        val text = replyEditText.text.toString().trim()
        if (text.isEmpty()) {
            MaterialDialog(this).show {
                title(text = "Your reply cannot be empty!")
                cornerRadius(16f)
            }
            return
        }
        // Stays disabled while the write is pending so a second tap cannot send another update;
        // only the failure path turns it back on.
        submitButton.isEnabled = false
        // The tag comes from the stored text because onCreate removed it from the edit box, so
        // "Hello" saves as "Hello[HSCOMIMAGE: ...]\n(HSCOMIMAGE:Edited)".
        val image = imagePattern.find(answer.answerText ?: "")?.value ?: ""
        val newText = "$text$image\n$editedMarker"
        FirebaseFirestore.getInstance().collection(CategoryTypeHelper.getCollectionNameFor(question.category))
            .document(question.id).collection(Constants.communityAnswers).document(answer.id)
            .update("r", newText)
            .addOnSuccessListener {
                answer.answerText = newText
                // The lists showing this answer redraw it with "(Edited)".
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.newAnswerPosted))
                Toast.makeText(this, "Your reply has been updated!", Toast.LENGTH_SHORT).show()
                finish()
            }
            .addOnFailureListener {
                submitButton.isEnabled = true
                MaterialDialog(this).show {
                    title(text = "Reply could not be updated.")
                    message(text = "Make sure there is internet connection and please try again!")
                    cornerRadius(16f)
                }
            }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
