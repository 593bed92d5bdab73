/*
 * Timer task that dismisses the failure dialog on the UI thread, then saves the user details.
 */
package com.alvomex.merosathi.ui.loginRegister

import com.afollestad.materialdialogs.MaterialDialog
import java.util.TimerTask

class ScanFailureDismissTask(private val handler: ScanFailureHandler, private val dialog: MaterialDialog) : TimerTask() {
    override fun run() {
        handler.activity.runOnUiThread {
            dialog.dismiss()
        }
        // This call runs on the timer thread, not the UI thread.
        handler.activity.saverUserDetailsToDataBase()
    }
}
