/*
 * Hides the fragment's progress bar when run, using INVISIBLE so its layout space stays reserved.
 */
package com.alvomex.merosathi.ui.home

import android.view.View

class HideProgressBarRunnable(private val action: HandleLocationSearchQueryAction) : Runnable {
    override fun run() {
        action.fragment.progressBar?.visibility = View.INVISIBLE
    }
}
