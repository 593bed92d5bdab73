package com.alvomex.merosathi.model

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

object AdHelper {

    private var prodInterstitialAdUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    private var prodRewardedAdUnitId  = "YOUR_REWARDED_AD_UNIT_ID"
    // Google's sample ad unit ids
    private const val debugInterstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712"
    private const val debugRewardedAdUnitId = "ca-app-pub-3940256099942544/5224354917"

    var rewardAdCount = 0
    var isRewardedAdReady = false
    var isLoadingRewardedAd = false
    // The ad the last request loads, kept so that it can be shown.
    var rewardedAd: RewardedAd? = null
    var appId  = "YOUR_ADMOB_APP_ID"
        private set

    val interstitialAdUnitId : String
        get() {
            return prodInterstitialAdUnitId
        }
    val rewardedAdUnitId: String
        get() {
            return prodRewardedAdUnitId
        }

    fun requestRewardedAd(activity : AppCompatActivity) {
        // Request a new ad if one isn't already loading.
        if (isLoadingRewardedAd) {
            return
        }
        // Stays true until the load succeeds or fails, so later requests return early meanwhile.
        isLoadingRewardedAd = true
        rewardedAd = createAndLoadRewardedAd(activity)
    }

    /**
     * Initializes MobileAds on every call. The returned ad is not ready when this returns, because
     * loading completes asynchronously.
     */
    fun createAndLoadRewardedAd(activity : AppCompatActivity): RewardedAd {
        MobileAds.initialize(activity, appId)
        val verticalRewardedAd = RewardedAd(activity, rewardedAdUnitId)
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // Ad successfully loaded.
                isLoadingRewardedAd = false
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                // A failed load lets the next request try again.
                isLoadingRewardedAd = false
            }
        }
        verticalRewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
        return verticalRewardedAd
    }

}
