/*
 * Posts HideProgressBarRunnable to the UI thread when invoked, if an activity exists.
 */
package com.alvomex.merosathi.ui.home

class HandleLocationSearchQueryAction(val fragment: HomeFragment) : () -> Unit {
    override fun invoke() {
        fragment.activity?.runOnUiThread(HideProgressBarRunnable(this))
    }
}
