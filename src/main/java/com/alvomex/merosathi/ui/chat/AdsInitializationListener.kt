/*
 * A single shared object that receives the ads SDK's initialization-complete callback; the
 * reported status is not read.
 */
package com.alvomex.merosathi.ui.chat

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

internal object AdsInitializationListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {

    }
}
