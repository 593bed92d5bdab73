/*
 * Holds one shared RemoteConfigValues whose properties read feature flags and limits from the
 * Firebase Remote Config singleton each time they are accessed. Creating RemoteConfigValues sets
 * the fetch interval and the in-app defaults from an XML resource. It then starts an asynchronous
 * fetch-and-activate whose outcome is only logged. Reads made before activation completes return
 * whatever values are currently active, or the defaults.
 */
package com.alvomex.merosathi.Service

import android.util.Log
import com.alvomex.merosathi.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigController {

    /**
     * Fallback for interstitialAdMaxCount when the remote value is zero or negative; only this
     * object can change it.
     */
    var defaultInterstitialAdMaxCount: Int = 3
        private set
    /**
     * Built on first access of RemoteConfigController, which runs the RemoteConfigValues init and
     * so starts the first fetch.
     */
    var remoteConfig: RemoteConfigValues = RemoteConfigValues()

    class RemoteConfigValues {

        var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        var bannerAdEnabled: Boolean = false
            get() = remoteConfig.getBoolean(BANNER_AD_ENABLED)
            set(value) {field = value}

        var enableInterstitialAd: Boolean = false
            get() = remoteConfig.getBoolean(ENABLE_INTERSTITIAL_AD)
            set(value) {field = value}

        var imageQualitySize: Double = 0.0
            get() = remoteConfig.getDouble(IMAGE_QUALITY_SIZE)
            set(value) {field = value}

        var homeUsersFetchQueryLimit: Double = 0.0
            get() = remoteConfig.getDouble(HOMW_USERS_FETCH_QUERY_LIMIT)
            set(value) {field = value}


        var enableSnowFall: Boolean = false
            get() = remoteConfig.getBoolean(ENABLE_SNOW_FALL)
            set(value) {field = value}

        var nativeAdHomeEnabled: Boolean = false
            get() = remoteConfig.getBoolean(NATIVE_AD_ENABLEED)
            set(value) {field = value}

        var interstitialAdMaxCount: Int = 0
            get() {
                 // The remote number is read as a double and truncated, so 4.7 becomes 4 and 0.5
                 // becomes 0; a missing key reads as 0.
                 val value = remoteConfig.getDouble(INTERSTITIAL_AD_MAX_COUNT).toInt()
                if (value > 0) {
                    return value
                }
                // Any result of 0 or below, for example 0.5 truncated to 0, falls back to
                // defaultInterstitialAdMaxCount, which is 3.
                return defaultInterstitialAdMaxCount
            } set(value) {field = value}

        init {

            // Fetched values are cached for up to 28800 seconds (8 hours) before a fetch contacts
            // the server again.
            val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(28800).build()
            remoteConfig.setConfigSettingsAsync(configSettings)
            // Supplies the values the getters return for keys the server has not yet provided.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            fetchAndActivate()
            imageQualitySize = 150.0
            homeUsersFetchQueryLimit = 20.0
            interstitialAdMaxCount = 3
        }

        companion object {
            var TAG = "Remote Config"
            private const val BANNER_AD_ENABLED = "bannerAdEnabled"
            private const val ENABLE_INTERSTITIAL_AD = "interstitialAdEnabledAndroid"
            private const val INTERSTITIAL_AD_ENABLED = "interstitialAdEnabled"
            private const val IMAGE_QUALITY_SIZE = "imageQualitySize"
            private const val HOMW_USERS_FETCH_QUERY_LIMIT = "homeUsersFetchQueryLimit"
            private const val INTERSTITIAL_MAX_VIEW_COUNT = "interstitialMaxViewCount"
            private const val ENABLE_SNOW_FALL = "enableSnowFallAndroid"
            private const val NATIVE_AD_ENABLEED = "nativeAdHomeEnabled"
            private const val INTERSTITIAL_AD_MAX_COUNT = "interstitialMaxViewCountAndroid"
        }

        // Fetches subject to the minimum interval, then activates; the logged result is true only
        // when newly fetched values were activated.
        fun fetchAndActivate() {
            remoteConfig.fetchAndActivate().addOnCompleteListener { task->

                if (task.isSuccessful) {
                    val updated = task.result
                    Log.d(TAG, "Config params updated: $updated")
                }else {
                    Log.d(TAG, "Remote config fetch failed")
                }
            }
        }

    }
}
