/*
 * Shows a list of filters through FiltersAdapter and a banner ad at the bottom of the screen. The
 * activity gives the adapter its own spinner and LocationService, so work the adapter starts uses
 * the same objects that the permission callback here later handles. Leaving by the up arrow or by
 * back saves the result of this activity's didChange() into QueryHelper and resets QueryHelper's
 * shared filter status. If any permission is denied, the spinner is hidden and a retry dialog is
 * shown, and then the result goes on to the location manager.
 */
package com.alvomex.merosathi.ui.filters

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.LocationService
import com.alvomex.merosathi.model.QueryHelper
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import kotlin.collections.mutableListOf

class FiltersActivity : AppCompatActivity(){

    /**
     * Starts hidden and is shared with the adapter, which can show it; a denied permission hides
     * it again.
     */
    var progressBar: ProgressBar? = null
    var sprite: Circle? = null
    var currentFilterStatus = FilterStatus()
    lateinit var mAdView: AdView
    /**
     * The adapter gets this same instance, and its locationManager receives the permission results
     * sent to this activity.
     */
    val locationService = LocationService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setTitle("Filters")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_filters)

        progressBar = findViewById(R.id.progressBar)
        sprite = Circle()
        // The Circle drawable must replace the default one before the bar is first shown.
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.INVISIBLE

        val listView = findViewById<ListView>(R.id.filtersListView)
        val inflater : LayoutInflater = layoutInflater

        val adapter = FiltersAdapter(
            inflater,
            findViewById(R.id.container),
            this@FiltersActivity,
            this@FiltersActivity,
            supportFragmentManager
        )

        // Both fields are set before the adapter is attached to the list, so it already has them
        // when the list starts asking it for rows.
        adapter.locationService = locationService
        adapter.progressBar = progressBar

        listView.adapter = adapter

        MobileAds.initialize(this) {}

        //adView
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.setAdListener(object : AdListener() {
            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(adError: Int) {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.bringToFront()
            }

            override fun onAdOpened() {
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        // The change flag comes from this activity's own status object, and QueryHelper then gets
        // a fresh FilterStatus for the next visit.
        QueryHelper.filterDidChange = currentFilterStatus.didChange()
        QueryHelper.currentFilterStatus = FilterStatus()
        finish()
        return true
    }

    override fun onStart() {
        super.onStart()
        val decorView = window.decorView
// Hide the navigation bar in sticky immersive mode.
        val uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // Runs in onStart, so the navigation bar is hidden again each time the activity becomes
        // visible.
        decorView.systemUiVisibility = uiOptions
    }

    override fun onBackPressed() {
        // Does the same bookkeeping as up navigation, so both ways of leaving leave QueryHelper in
        // the same state.
        QueryHelper.filterDidChange = currentFilterStatus.didChange()
        QueryHelper.currentFilterStatus = FilterStatus()
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Any refused permission hides the spinner and shows a retry dialog. The result is still
        // passed on below.
        if (grantResults.contains(PackageManager.PERMISSION_DENIED)){
            progressBar?.visibility = View.INVISIBLE
            MaterialDialog(this).show {
                cornerRadius(16f)
                title(text = "Location Update Failed.")
                message(text = "Please try again!")
            }
        }

        // The Elvis operator passes the result to the superclass only when the location manager
        // returns null.
        locationService.locationManager.onRequestPermissionsResult(
            requestCode, permissions, grantResults) ?: run {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}

/**
 * A top-level list of ten labels; "Country" appears twice in a row.
 */
val filterTitleArray = mutableListOf<String>("Sex","Male","Female","All","Age","MinMaxAge","Country","Country",
    "Location","RadialDistance")
