package com.alvomex.merosathi.ui.chat

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.tasks.OnFailureListener

/**
 * No message is sent; the user is told, as for a failed send, and can pick the image again.
 */
internal class UploadFailureListener(private val activity: ChatActivity) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        val materialDialog = MaterialDialog(activity)
        materialDialog.cornerRadius(16f)
        materialDialog.title(text = "Message send failed.")
        materialDialog.message(text="Make sure there is internet connection and please retry sending message again!")
        materialDialog.show()
    }

}
