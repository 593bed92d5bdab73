package com.alvomex.merosathi.ui.chat

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures are ignored: no message is sent and the user is not told.
 */
internal object UploadFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        // do nothing

    }

}
