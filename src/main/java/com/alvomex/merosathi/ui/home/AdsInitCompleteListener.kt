/*
 * Receives the ads SDK's initialization-complete callback and ignores the status, so finishing
 * initialization triggers no further work.
 */
package com.alvomex.merosathi.ui.home

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

object AdsInitCompleteListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus?) {
    }
}
