/*
 * Shows a scrolling list of feed posts and routes taps on each row to a profile screen, a fire or
 * rose send, or a caption dialog. The list data and adapter come from FeedViewModel. onStart
 * starts collecting data, and scrolling near the end asks for more. A local broadcast tells the
 * screen to redraw once new feeds are shared. A banner ad loads on creation. Taps on an author can
 * load an interstitial ad, which is shown on the next onResume once it has loaded.
 */
package com.alvomex.merosathi.ui.feed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase

import unnamed.Constants

class FeedActivity : AppCompatActivity(), FeedRecyclerViewClickListener {

    /**
     * Assigned in onCreate, so the ad listener and any later use must come after that.
     */
    lateinit var mAdView: AdView
    /**
     * Stays null until handleInterstitialAdCount loads an ad, and showInterstitialAdIfApplicable
     * does nothing while it is null.
     */
    var mInterstitialAd: InterstitialAd? = null

    /**
     * Built in onCreate; onStart, the scroll listener, the receiver and every tap handler read it.
     */
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics


    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Feed"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_feed)
        recyclerView = findViewById(R.id.feed_recyler_view)
        // The list is raised above its siblings here, and the banner raises itself again in
        // onAdLoaded, so a loaded ad ends up drawn over the list.
        recyclerView?.bringToFront()

        val layoutManager = LinearLayoutManager(this)
        recyclerView?.setLayoutManager(layoutManager)
        this.feedViewModel = FeedViewModel(layoutInflater, this, this)
        val adapter = this.feedViewModel.feedGridAdapter
        // This is the same adapter that the tap callbacks and the broadcast receiver later notify.
        this.recyclerView?.adapter = adapter

        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                mAdView.bringToFront()
                // Code to be executed when an ad finishes loading.
            }

            override fun onAdFailedToLoad(errorCode: Int) {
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

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This is -1 when no row is fully visible.
                val lastVisiblePosition =
                    (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition()
                lastVisiblePosition?.let {
                    // The threshold uses SharedFeed.feeds, not feedsList. With 20 feeds it is 15,
                    // so the call fires once row 15 is fully visible. With 0 to 4 feeds even -1
                    // passes. It runs on every scroll event past the threshold, so
                    // startCollectingMoreData can be called many times in a row.
                    if (it >= (SharedFeed.feeds.size - 5)) {
                        feedViewModel.startCollectingMoreData()
                    }
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        // Only broadcasts with the newFeedsShared action reach this receiver, until onDestroy. Each
        // one redraws the whole list.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            newFeedsReceiver, IntentFilter(
                Constants.newFeedsShared
            )
        )


        // Logged on every onCreate, including recreations after configuration changes.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
            param(FirebaseAnalytics.Param.ITEM_NAME, "feed_visited_a")
        }

    }

    override fun onStart() {
        super.onStart()
        // Hides the navigation bar in sticky immersive mode, applied again each time the screen
        // becomes visible.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        // Runs on every start, so coming back from the profile or new-feed screen collects data
        // again.
        this.feedViewModel.startCollectingData()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Unregisters the same receiver object registered in onCreate, so the broadcast manager no
        // longer keeps a reference to this destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newFeedsReceiver)
        super.onDestroy()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onResume() {
        super.onResume()
        // A profile tap may have started loading an interstitial, so coming back from the profile
        // shows it if loading has finished by then.
        showInterstitialAdIfApplicable()
    }

    override fun userTapped(position: Int) {
        if (position >= feedViewModel.feedsList.size)
            return
        val feed = feedViewModel.feedsList[position]
        // Feeds with no author are ignored.
        feed.feedByUser ?: return
        // Runs before navigating, so the ad can load while the profile screen is open.
        handleInterstitialAdCount()
        // The selected author reaches the profile screen through shared state. The intent only
        // carries the string extra "Feed".
        Shared.currentUser.displayUser = feed.feedByUser
        val intent = Intent(this, MatchProfileActivity::class.java)
        intent.putExtra("activityContext", "Feed")
        startActivity(intent)
    }

    override fun fireTapped(position: Int) {
        // A row being removed reports position -1.
        if (position < 0 || position >= feedViewModel.feedsList.size)
            return
        val feed = feedViewModel.feedsList[position]
        feed.feedByUser ?: return

        // A null sender record gives null, and null != true holds, so a toast appears. The toast
        // is skipped only when the current user's id is recorded as having already sent fire.
        if (feed.feedRoseFireSenders?.didSendFireBy(Shared.currentUser.id) != true) {
            Toast.makeText(this, "Fire sent to ${feed.feedByUser!!.fullName()}", Toast.LENGTH_SHORT)
                .show()
        }
        // The completion callback is sent to the UI thread before notifying, so the adapter is
        // only touched on the main thread whatever thread SharedFeed calls back on.
        SharedFeed.handleFireTapped(feed) {
            this@FeedActivity.runOnUiThread {
                feedViewModel.feedGridAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun roseTapped(position: Int) {
        if (position < 0 || position >= feedViewModel.feedsList.size)
            return
        val feed = feedViewModel.feedsList[position]
        feed.feedByUser ?: return

        // Show toast unless the current user has already sent a rose
        if (feed.feedRoseFireSenders?.didSendRoseBy(Shared.currentUser.id) != true) {
            Toast.makeText(this, "Rose sent to ${feed.feedByUser!!.fullName()}", Toast.LENGTH_SHORT)
                .show()
        }

        // Same flow as fireTapped: the toast is shown first, then the list is redrawn through the
        // adapter set at onCreate once SharedFeed finishes.
        SharedFeed.handleRoseTapped(feed) {
            this@FeedActivity.runOnUiThread {
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun captionTapped(position: Int) {
        if (position < 0 || position >= feedViewModel.feedsList.size)
            return
        val feed = feedViewModel.feedsList[position]
        // The caption is shown with an emoji appended in a rounded dialog; unlike the other
        // handlers, no author is required.
        val dialog = MaterialDialog(this).message(text = feed.caption + " 😍")
        dialog.cornerRadius(16f)
        dialog.show()
    }

    fun showInterstitialAdIfApplicable() {
        val ad = mInterstitialAd ?: return
        if (ad.isLoaded) {
            ad.show()
            // The counter restarts only after an ad is actually shown, so an unloaded ad does not
            // use up the count.
            Helper.resetInterstitialAdCount()
        }
    }

    fun handleInterstitialAdCount() {
        // When Helper reports it is time, MobileAds is initialised again and a new InterstitialAd
        // replaces any earlier one, which is then left unreferenced.
        val checkIfInterStitialIsToBeShown = Helper.checkIfInterStitialIsToBeShown()
        if (checkIfInterStitialIsToBeShown) {
            MobileAds.initialize(this, AdHelper.appId)
            val interStitialAdUnitId = AdHelper.interstitialAdUnitId
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd?.adUnitId = interStitialAdUnitId
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    // Creating options menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.add_feed_menu, menu)
        // The add icon is tinted white after inflation.
        menu?.findItem(R.id.add_feed)?.icon?.setTint(Color.WHITE)
        return super.onCreateOptionsMenu(menu)
    }

    // Handling menu item clicks
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.add_feed -> { // Navigate to new feed activity
                val launchIntent =
                    Intent(this, NewFeedActivity::class.java)
                startActivity(launchIntent)
                // Handled only for add_feed; any other item returns false.
                return super.onOptionsItemSelected(item)
            }
        }
        return false
    }

    /**
     * Kept as a property so the same instance is passed to both register and unregister. It exists
     * before onCreate registers it.
     */
    var newFeedsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Constants.newFeedsShared) {
                feedViewModel.feedGridAdapter?.notifyDataSetChanged()
            }
        }
    }
}
