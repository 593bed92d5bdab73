/*
 * Shows the user's cached love horoscope in a dialog, followed by an interstitial ad after the
 * dialog closes. Each click logs an analytics event, then reads the text from a preferences file
 * whose name and key are both the zodiac title plus "horoscopeText". If that text is empty the
 * click stops there. Otherwise it starts loading a new interstitial on the fragment and opens the
 * dialog, and the dismiss handler shows the ad only if loading has finished by then.
 */
package com.alvomex.merosathi.ui.home

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

class ZodiacButtonClickListener(private val homeFragment: HomeFragment): View.OnClickListener {
    override fun onClick(view: View?) {
        // Without an attached context nothing runs, not even the analytics event.
        if (homeFragment.context != null) {
            Firebase.analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
                param(FirebaseAnalytics.Param.ITEM_NAME, "zodiac_visited_a")
            }
            val key = Shared.currentUser.zodiac.title + "horoscopeText"

            val context = homeFragment.context!!
            val prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE)
            val text = prefs.getString(key, "")!!
            if (text.isEmpty()) return
            MobileAds.initialize(homeFragment.activity, AdHelper.appId)
            val adId = AdHelper.interstitialAdUnitId

            // Each click replaces the fragment's previous interstitial.
            homeFragment.zodiacInterstitialAd = InterstitialAd(homeFragment.context)
            homeFragment.zodiacInterstitialAd?.adUnitId = adId
            homeFragment.zodiacInterstitialAd?.loadAd(AdRequest.Builder().build())

            MaterialDialog(homeFragment.context!!)
                .title(text = "Love Horoscope - " + Shared.currentUser.zodiac.title.capitalize())
                .message(text = text)
                .cornerRadius(16f)
                .show {
                    onDismiss {
                        if (homeFragment.zodiacInterstitialAd?.isLoaded() == true) {
                            homeFragment.zodiacInterstitialAd?.show()
                        }
                    }
                }
        }
    }

}
