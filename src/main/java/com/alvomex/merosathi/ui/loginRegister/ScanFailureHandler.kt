/*
 * Handles a failed profile-picture scan by showing an error dialog. Two seconds later,
 * ScanFailureDismissTask dismisses the dialog and saves the user details without a photo. With no
 * application context, the details are saved at once.
 */
package com.alvomex.merosathi.ui.loginRegister

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import java.util.Timer

class ScanFailureHandler(val activity: RegisterFormActivity) : (String) -> Unit {
    /**
     * The string argument is ignored.
     */
    override fun invoke(p1: String) {
        MeroSathiApplication.getContext()?.let {
            val dialog = MaterialDialog(it)
                    .cornerRadius(16f)
                    .title(text = "Error scanning profile pic")
                    .message(text = "Skipping photo upload and saving rest of the details!!")
            dialog.show()
            val timerTask = ScanFailureDismissTask(this, dialog)
            val timer = Timer("Photo upload fail", false)
            timer.schedule(timerTask, 2000)
        } ?: run {
            activity.saverUserDetailsToDataBase()
        }
    }
}
