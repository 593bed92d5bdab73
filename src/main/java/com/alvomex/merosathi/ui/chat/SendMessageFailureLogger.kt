/*
 * Logs failed chat writes with no callback; one shared stateless listener object.
 */
package com.alvomex.merosathi.ui.chat

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

object SendMessageFailureLogger : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("chat message sending failed", exception.toString())
    }
}
