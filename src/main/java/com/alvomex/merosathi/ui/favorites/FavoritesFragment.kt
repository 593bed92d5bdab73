/*
 * Shows the current user's favorites in a list whose adapter belongs to FavoritesViewModel, which
 * fetches any profiles not yet loaded; tapping a row opens MatchProfileActivity for that user. A
 * banner ad loads under the list, and once it has loaded the list's bottom margin grows by the
 * banner's height so no row is hidden. The search action forwards each text change to the
 * adapter's filter. onResume redraws the navigation badge using the inflater stored by
 * onCreateView, so onCreateView must have run first.
 */
package com.alvomex.merosathi.ui.favorites

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SearchView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.navView
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

class FavoritesFragment : androidx.fragment.app.Fragment() {

    private lateinit var favoritesViewModel: FavoritesViewModel
    /**
     * Set in onCreateView and read in onResume for the badge; being lateinit, reading it before
     * onCreateView throws.
     */
    lateinit var inflater: LayoutInflater
    lateinit var mAdView : AdView

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Built directly rather than through a ViewModelProvider, so each new view gets a fresh
        // view model and adapter over the current shared favorites list.
        favoritesViewModel = FavoritesViewModel(inflater, container)
        // Without this, onCreateOptionsMenu is never called and the search action does not appear.
        setHasOptionsMenu(true)
        this.inflater = inflater
        val root = inflater.inflate(R.layout.fragment_favorites, container, false)
        var listView = root.findViewById<ListView>(R.id.favoriteListView)

        listView.adapter = favoritesViewModel.favAdapter
        // The adapter is attached before fetching starts, so profiles arriving later show up
        // through the adapter's own refresh.
        favoritesViewModel.startCollectingData()

        listView.setOnItemClickListener { adapterView: AdapterView<*>, view: View?, i: Int, l: Long ->
            Log.d("ListView", "lol")
            favoritesViewModel.favAdapter?.let {
                // The tapped position is checked against the adapter's current list, which a
                // search filter may have shortened, so a position past its end is ignored.
                if (i < it.getCurrentList().size) {
                    var user = it.getCurrentList().get(i)

                    itemClickedInListView(user)
                }
            }
        }

        // Ad
        MobileAds.initialize(activity, object : OnInitializationCompleteListener {
            override fun onInitializationComplete(status: InitializationStatus) {
            }
        })
        mAdView = root.findViewById<AdView>(R.id.adView)

        val adRequest = AdRequest.Builder().build()

        mAdView.loadAd(adRequest)


        // The list's margin from the layout, so each banner load sets the same margin again.
        val listBottomMargin = (listView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        mAdView.adListener = object : AdListener() {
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

            override fun onAdFailedToLoad(adError: Int) {
            }

            override fun onAdLoaded() {

                // Raises the banner above its siblings so the list cannot draw over it.
                mAdView.bringToFront()

                // Push the list's bottom edge above the loaded banner
                activity?.runOnUiThread(Runnable {
                    // This cast assumes the list sits in a ConstraintLayout; any other parent
                    // makes it throw.
                    var listLayoutParams = (listView.layoutParams as ConstraintLayout.LayoutParams)
                    // The banner's height is taken in pixels, like the margin. For example, a
                    // margin of 16 plus an ad 150 px high gives 166, however often the ad loads.
                    listLayoutParams.bottomMargin = listBottomMargin + mAdView.adSize.getHeightInPixels(listView.context)
                    // Changing bottomMargin in place does not trigger a new layout, so one is
                    // requested here.
                    listView.requestLayout()
                })
            }
        }


        return root
    }

    /**
     * Runs before onCreateView; it shows the action bar without the up arrow and without the show
     * or hide animation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (activity as? AppCompatActivity)?.supportActionBar?.show()
        (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        (activity as? AppCompatActivity)?.supportActionBar?.setShowHideAnimationEnabled(false)
    }

    /**
     * Passes the user's id as "currentUserId" and the literal "Favorite" as "activityContext" to
     * the profile screen.
     */
    fun itemClickedInListView(user: MSUser) {
        val intent = Intent(activity, MatchProfileActivity::class.java)
        intent.putExtra("currentUserId", user.id)
        intent.putExtra("activityContext", "Favorite")
        startActivity(intent)

    }

    override fun onResume() {
        super.onResume()

        // The badge is redrawn only for a positive count. Nothing happens when navView is null.
        if (Shared.currentUser.badgeCount > 0) {
            navView?.let {
                Helper.removeBadge(navView)
                // The count is converted to Int before it is passed to showBadge.
                Helper.showBadge(inflater, navView, Shared.currentUser.badgeCount.toInt())
            }
        }
    }


    // search stuffs
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.search_menu, menu)

        val searchViewMenuItem: MenuItem? = menu.findItem(R.id.action_search)
        val searchView: SearchView? = searchViewMenuItem?.actionView as? SearchView

        searchView?.let {


            // Makes the keyboard's action key show Done.
            it.imeOptions = EditorInfo.IME_ACTION_DONE

            it.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filters on every keystroke, including when the text is cleared. Returning
                    // false leaves SearchView's default handling in place.
                    favoritesViewModel.favAdapter?.filter?.filter(newText)
                    return false
                }

                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Submitting does nothing extra, because the list is already filtered as the
                    // user types.
                    return false
                }
            })


        }



        // Calls the superclass once the search item has been inflated and wired.
        super.onCreateOptionsMenu(menu, inflater)
    }
    // search stuffs end
}
