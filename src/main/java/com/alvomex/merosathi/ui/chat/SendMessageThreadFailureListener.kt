/*
 * Logs a failure to create a new chat thread, then runs the caller's onFail callback.
 */
package com.alvomex.merosathi.ui.chat

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class SendMessageThreadFailureListener(private val onFail: () -> Unit) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("Error creating new thread", exception.toString())
        onFail()
    }
}
