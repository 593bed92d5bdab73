/*
 * Reads the question once in onCreate, shows its text, and on submit adds an answer document with
 * the text, author id, anonymous flag and timestamp. The same timestamp, data map and anonymous
 * flag are passed to SubmitReplySuccessListener, so the follow-up writes and the notification use
 * the values stored with the answer. On failure the button is re-enabled and an error dialog is
 * shown. The screen stays open so the text can be sent again.
 */
package com.alvomex.merosathi.ui.community

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.Constants
import java.util.Date

/**
 * Writes a reply to SharedQuestions.replyQuestion into its answers; SubmitReplySuccessListener then
 * updates the question, notifies its subscribers and finishes this screen.
 */
class ReplyActivity : AppCompatActivity() {
    var question: AQuestion? = null
    lateinit var replyEditText: EditText
    lateinit var anonymousSwitch: Switch
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Reply"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_reply)

        // Later changes to SharedQuestions.replyQuestion do not affect a screen that is already
        // open.
        question = SharedQuestions.replyQuestion
        findViewById<TextView>(R.id.reply_question_textview).text = question?.question?.trim() ?: ""
        replyEditText = findViewById(R.id.reply_edittext)
        anonymousSwitch = findViewById(R.id.anonymous_switch)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { submitReply() }
    }

    fun submitReply() {
        // Closes without writing anything when no question was handed over.
        val question = question ?: return finish()
        val text = replyEditText.text.toString().trim()
        if (text.isEmpty()) {
            MaterialDialog(this).show {
                title(text = "Please write your reply first!")
                cornerRadius(16f)
            }
            return
        }
        // Only the failure listener re-enables it, so a pending reply cannot be sent twice.
        submitButton.isEnabled = false
        val anon = anonymousSwitch.isChecked
        // Seconds since the epoch, held as a Double like every community timestamp.
        val ts = (Date().time / 1000).toDouble()
        // Keys as AnAnswer reads them: r text, by author, a anonymous, ts time.
        val data = hashMapOf<String, Any>("r" to text, "by" to Shared.currentUser.id, "a" to anon, "ts" to ts)
        val db = FirebaseFirestore.getInstance()
        // The same collection name is passed on so the follow-up writes reach the same question
        // document.
        val collectionName = CategoryTypeHelper.getCollectionNameFor(question.category)
        db.collection(collectionName).document(question.id).collection(Constants.communityAnswers).add(data)
            .addOnSuccessListener(SubmitReplySuccessListener(this, db, collectionName, question.id, ts, data, anon))
            .addOnFailureListener {
                submitButton.isEnabled = true
                MaterialDialog(this).show {
                    title(text = "Reply could not be posted.")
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
