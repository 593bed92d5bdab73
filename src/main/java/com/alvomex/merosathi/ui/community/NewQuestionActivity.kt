/*
 * Checks the question text, then writes a new document to the category's collection with the
 * asker's id, the text and two equal timestamps. On success it creates the subscription list and
 * points the recent-updates record at the new id. The AQuestion handed on is built from the same
 * map and the generated document id, so nothing is read back from Firestore. The subscription and
 * recent-updates writes are started but not awaited, and the screen finishes whether or not they
 * succeed.
 */
package com.alvomex.merosathi.ui.community

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore
import unnamed.Constants
import java.util.Date

/**
 * Posts a new question to the collection of the category being browsed. The asker is subscribed to
 * its replies, and CommunityActivity adds it to the top of the list on the newQuestionAsked
 * broadcast.
 */
class NewQuestionActivity : AppCompatActivity() {
    lateinit var questionEditText: EditText
    lateinit var anonymousSwitch: Switch
    lateinit var submitButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Ask a Question"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_new_question)

        questionEditText = findViewById(R.id.new_question_edittext)
        anonymousSwitch = findViewById(R.id.anonymous_switch)
        submitButton = findViewById(R.id.submit_button)
        submitButton.setOnClickListener { submitQuestion() }
    }

    fun submitQuestion() {
        val text = questionEditText.text.toString().trim()
        if (text.isEmpty()) {
            MaterialDialog(this).show {
                title(text = "Please write your question first!")
                cornerRadius(16f)
            }
            return
        }
        // Stays disabled on success, since the screen finishes; only the failure listener
        // re-enables it.
        submitButton.isEnabled = false
        val category = SharedQuestions.category
        // Seconds since the epoch, held as a Double like every community timestamp.
        val ts = (Date().time / 1000).toDouble()
        // ts and lt start as the same value and n starts at 0.0; with the clock at 12,345 ms both
        // timestamps are 12.0, because the integer division drops the milliseconds.
        val data = hashMapOf<String, Any>("by" to Shared.currentUser.id, "q" to text, "ts" to ts, "lt" to ts, "n" to 0.0)
        // Without a name the question shows as "Posted Anonymously".
        if (!anonymousSwitch.isChecked) data["fn"] = Shared.currentUser.firstName

        val db = FirebaseFirestore.getInstance()
        db.collection(CategoryTypeHelper.getCollectionNameFor(category)).add(data)
            .addOnSuccessListener { reference ->
                val question = AQuestion(reference.id, data)
                question.category = category
                // Set before the broadcast below so the value is already in place when receivers
                // handle it.
                SharedQuestions.newAskedQuestion = question
                // The asker becomes the first entry of "s", the list ReplyQuestionSuccessListener
                // reads to send reply notifications.
                db.collection(Constants.subscriptionLists).document(reference.id).set(hashMapOf("s" to listOf(Shared.currentUser.id)))
                // A Firestore update fails when the target document does not exist, and its result
                // is not checked here.
                db.collection(Constants.recentUpdates).document(Constants.recentUpdates).update("cid", reference.id)
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(Constants.newQuestionAsked))
                Toast.makeText(this, "Your question has been posted!", Toast.LENGTH_SHORT).show()
                finish()
            }
            .addOnFailureListener {
                submitButton.isEnabled = true
                MaterialDialog(this).show {
                    title(text = "Question could not be posted.")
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
