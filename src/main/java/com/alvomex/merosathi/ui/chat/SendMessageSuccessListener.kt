package com.alvomex.merosathi.ui.chat

import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference

/**
 * Runs only after the write to chatRef succeeds; the message is then added to its chats
 * subcollection.
 */
class SendMessageSuccessListener(private val chatRef: DocumentReference, private val urlStr: String?, private val newData: MutableMap<String, Any>, private val onSucess: () -> Unit, private val onFail: () -> Unit) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
        // image messages are stored without a text field
        if (urlStr != null) {
            // This mutates the newData map itself, so every holder of that map sees it without
            // "m".
            newData.remove("m")
        }

        chatRef.collection("chats").add(newData)
                .addOnSuccessListener(
                        object : OnSuccessListener<DocumentReference> {
                            override fun onSuccess(reference: DocumentReference?) {
                                onSucess()
                            }
                        }

                ).addOnFailureListener {
                    Log.d("chat message sending failed", it.toString())
                    // The earlier chatRef write is not rolled back here.
                    onFail()
                    return@addOnFailureListener
                }
    }
}
