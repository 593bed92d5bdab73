/*
 * Logs a failed chat write in the first-message chain, then calls the chain's onFail callback.
 */
package com.alvomex.merosathi.ui.chat

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class SendMessageChainFailureListener(private val listener: SendMessageChainListener) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Log.d("chat message sending failed", exception.toString())
        listener.onFail()
    }

}
