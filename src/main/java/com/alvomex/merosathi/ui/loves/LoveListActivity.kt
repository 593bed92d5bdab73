/*
 * Shows a searchable list of users and opens a match profile screen for the tapped one. It also
 * shows a banner ad that moves the list up when the ad loads. The adapter belongs to
 * LoveListViewModel and is reached through loveAdapter. Clicks and search text both go to the
 * adapter: taps read its current, possibly filtered list, and search text goes to its filter. The
 * list gets the adapter before startCollectingData is called.
 */
package com.alvomex.merosathi.ui.loves

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class LoveListActivity : AppCompatActivity() {

    private lateinit var loveListViewModel: LoveListViewModel
    lateinit var mAdView : AdView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "Loves"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_lovelist)
        val container = findViewById<ConstraintLayout>(R.id.container)
        // The view model owns the adapter, so the list and the search filter both reach it through
        // loveAdapter.
        loveListViewModel = LoveListViewModel(layoutInflater, container)
        val listView = findViewById<ListView>(R.id.loveListView)
        listView.adapter = loveListViewModel.loveAdapter
        loveListViewModel.startCollectingData()
        // The index i is a position in the list as currently shown, so the item is read from
        // getCurrentList rather than the full list. For example, after filtering leaves two users,
        // tapping row 1 opens the second of those two. The size check ignores taps past the
        // current list.
        listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
            val loveAdapter = loveListViewModel.loveAdapter
            if (loveAdapter != null && i < loveAdapter.getCurrentList().size) {
                val clickedItem = loveAdapter.getCurrentList()[i]
                itemClickedInListView(clickedItem)
            }
        }

        // The completion callback is empty, and the ad request below is sent right away without
        // waiting for it.
        MobileAds.initialize(this) {}

        mAdView = findViewById<AdView>(R.id.adView)
        // init advertisment
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // The list's margin from the layout, so each banner load sets the same margin again.
        val listBottomMargin = (listView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // Only a successful load changes the layout; a failed load keeps the list at its layout
        // margin.
        mAdView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                mAdView.bringToFront()
                this@LoveListActivity.runOnUiThread(Runnable {
                    // keep the list clear of the banner by growing its bottom margin
                    val listLayoutParams = listView.layoutParams as ConstraintLayout.LayoutParams
                    // The banner's height in pixels is added to the layout's margin, e.g. a margin
                    // of 16 and a banner 150 px high gives 166, however often the ad loads.
                    listLayoutParams.bottomMargin = listBottomMargin + mAdView.getAdSize().getHeightInPixels(this@LoveListActivity)
                    // Changing the margin in place does not relayout the list, so a new layout
                    // pass is requested.
                    listView.requestLayout()
                })
            }
            override fun onAdFailedToLoad(errorCode: Int) {}
            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdLeftApplication() {}
            override fun onAdClosed() {}
        }

    }

    /**
     * The up arrow finishes this activity instead of navigating to a declared parent.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * The user's id and the tag "Love" travel as extras under fixed keys, which must match the
     * keys the profile screen reads.
     */
    fun itemClickedInListView(msUser: MSUser){
        val intent = Intent(this, MatchProfileActivity::class.java)
        intent.putExtra("currentUserId", msUser.id)
        intent.putExtra("activityContext", "Love")
        startActivity(intent)
    }
    /**
     * The flags are set again each time the activity becomes visible. They hide the navigation
     * bar, which a swipe brings back only for a moment.
     */
    override fun onStart() {
        super.onStart()

        val decorView = window.decorView
        decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
    }

    /**
     * Every change to the search text is passed to the adapter's filter, so the list narrows as
     * the user types. Submit returns false and leaves the SearchView's default handling in place.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchViewItem = menu?.findItem(R.id.action_search)
        val searchView = searchViewItem?.actionView as? SearchView
        searchView?.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // If the adapter is still null, typing has no effect.
                loveListViewModel.loveAdapter?.getFilter()?.filter(newText);
                return  false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }
}
