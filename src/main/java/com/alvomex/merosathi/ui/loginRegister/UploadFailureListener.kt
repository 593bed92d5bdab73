/*
 * Handles a failed profile image upload, or a failed download-URL fetch after an upload. It shows
 * an error dialog on the registration form, then two seconds later dismisses it and saves the user
 * details without a photo. Both UploadProfileImage and UploadSuccessListener register it.
 */
package com.alvomex.merosathi.ui.loginRegister

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.google.android.gms.tasks.OnFailureListener
import java.util.Timer
import java.util.TimerTask

class UploadFailureListener(private val upload: UploadProfileImage) : OnFailureListener {
    /**
     * The exception itself is not examined.
     */
    override fun onFailure(e: Exception) {
        // The application context only decides the path: when it is null, the details are saved
        // immediately with no dialog.
        MeroSathiApplication.getContext()?.let {
            // The dialog needs the form's window; the application context has none.
            val dialog = MaterialDialog(upload.activity)
                    .cornerRadius(16f)
                    .title(text = "Error uploading profile pic")
                    .message(text = "Skipping photo upload and saving rest of the details!!")
            dialog.show()
            val timerTask = object : TimerTask() {
                override fun run() {
                    upload.activity.runOnUiThread {
                        dialog.dismiss()
                    }
                    // This runs on the timer thread right after the dismiss is posted, so the save
                    // can start before the dialog closes.
                    upload.activity.saverUserDetailsToDataBase()
                }
            }
            val timer = Timer("Photo upload fail", false)
            timer.schedule(timerTask, 2000)
        } ?: run {
            upload.activity.saverUserDetailsToDataBase()
        }
    }
}
