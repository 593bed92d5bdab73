/*
 * An OnFailureListener that only prints the exception it receives to standard output.
 */
package com.alvomex.merosathi.ui.home

import com.google.android.gms.tasks.OnFailureListener

object FetchUserDetailsFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        print("get failed with $exception")
    }
}
