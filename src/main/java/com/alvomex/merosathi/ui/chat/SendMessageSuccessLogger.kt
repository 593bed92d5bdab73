/*
 * A () -> Unit success hook that only logs the sent message's text.
 */
package com.alvomex.merosathi.ui.chat

import android.util.Log

class SendMessageSuccessLogger(private val messageDetails: MessageDetails) : () -> Unit {
    override fun invoke() {
        Log.d("chat message sending success", "message sent : ${messageDetails.text}")
    }
}
