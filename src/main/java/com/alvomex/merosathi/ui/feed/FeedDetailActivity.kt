package com.alvomex.merosathi.ui.feed

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

class FeedDetailActivity : AppCompatActivity(), RecyclerViewClickListener {

    lateinit var mAdView: AdView
    var mInterstitialAd: InterstitialAd? = null

    var detailViewModel: FeedDetailViewModel? = null
    private var recyclerView: RecyclerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "Feed Detail"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_feed_detail)

        // Both shared values must be set; otherwise no view model or adapter exists and the
        // scrolls and taps below do nothing.
        if (SharedNotifsUsers.currentSelectedNotif != null && SharedFeed.notifFeed != null) {
            this.detailViewModel = FeedDetailViewModel(
                layoutInflater,
                this,
                SharedNotifsUsers.currentSelectedNotif!!,
                SharedFeed.notifFeed!!,
                this
            )
        }

        this.recyclerView = findViewById(R.id.feed_recyler_view)
        // Keeps the list above the banner area until an ad loads.
        this.recyclerView?.bringToFront()
        this.recyclerView?.layoutManager = LinearLayoutManager(this)
        this.recyclerView?.adapter = this.detailViewModel?.feedDetailAdapter

        MobileAds.initialize(this) {}

        mAdView= findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mAdView.adListener = object : AdListener() {
            // The list was raised over the banner in onCreate, so the banner comes back on top
            // only once an ad has content.
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                mAdView.bringToFront()
            }

            override fun onAdFailedToLoad(errorCode : Int) {
                // Code to be executed when an ad request fails.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdLeftApplication() {
                // Code to be executed when the user has left the app.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        }

        this.recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                if (layoutManager != null) {
                    val passedPoint = layoutManager.findLastCompletelyVisibleItemPosition()
                    // Fetch more once the last fully visible row reaches two short of the loaded
                    // reactors, so with 20 reactors the threshold is 18. This runs on every scroll
                    // event past that point, and with no reactors the threshold is -2, so any
                    // position triggers.
                    val adjustedSize =
                        (this@FeedDetailActivity.detailViewModel?.reactorList?.size ?: 0) - 2
                    if (passedPoint >= adjustedSize) {
                        this@FeedDetailActivity.detailViewModel?.fetchNextSetReactorDetails()
                    }
                }
            }
        })


    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Back and Up both just finish this screen.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        //interstitial ads for this page
        showInterstitialAdIfApplicable()
    }

    override fun recyclerViewListClicked(v: View, position: Int) {
        // -1 refers to the notifying user rather than a reactor
        if (position == -1){
            //moving to match profile after setting up display user
            if (this.detailViewModel?.notifByUser != null) {
                Shared.currentUser.displayUser = this.detailViewModel?.notifByUser
                //handling ad count
                this.handleInterstitialAdCount()
                val displayUserMatchProfile = Intent(this, MatchProfileActivity::class.java)
                displayUserMatchProfile.putExtra("activityContext", "Feed")
                startActivity(displayUserMatchProfile)
            }
            return
        }
        // Positions past the loaded reactors are ignored; a null list counts as size 0, so every
        // reactor tap returns here.
        if (position >= (this.detailViewModel?.reactorList?.size ?: 0))
            return
        if (this.detailViewModel?.reactorList != null) {
            //moving to match profile after setting up display user
            Shared.currentUser.displayUser = this.detailViewModel!!.reactorList[position]
            //handling ad count
            this.handleInterstitialAdCount()
            val displayUserMatchProfile = Intent(this, MatchProfileActivity::class.java)
            displayUserMatchProfile.putExtra("activityContext", "Feed")
            startActivity(displayUserMatchProfile)
        }
    }

    fun showInterstitialAdIfApplicable() {
        if (mInterstitialAd == null)
            return

        // An ad still loading is kept and tried again on the next onResume; the count is reset
        // only after an ad is actually shown.
        if (mInterstitialAd!!.isLoaded) {
            mInterstitialAd?.show()
            Helper.resetInterstitialAdCount()
        }
    }

    /**
     * This only loads the interstitial when Helper says one is due; showing it waits for onResume
     * after the profile screen returns.
     */
    fun handleInterstitialAdCount() {
        val interStitialIsToBeShown = Helper.checkIfInterStitialIsToBeShown()
        if (interStitialIsToBeShown) {
            MobileAds.initialize(this, AdHelper.appId)
            val interstitialAdId = AdHelper.interstitialAdUnitId
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd?.adUnitId = interstitialAdId
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
            // to be shown in on resume of the activity
        }
    }
}
