/*
 * Hides or restores the bottom navigation bar and the fragment's ad banner as the home grid
 * scrolls, and asks the fragment for more users near the list end. Each scroll event first adds dy
 * to the fragment's recyclerViewOffset. Then, unless the fragment's isAnimatingNav flag is set,
 * both views slide together over 200 ms, down by the nav bar's height or back to zero. The flag is
 * set as each slide begins and blocks any new slide while it is true.
 */
package com.alvomex.merosathi.ui.home

import android.animation.ObjectAnimator
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.navView

class HomeGridScrollListener(val homeFragment: HomeFragment) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        homeFragment.recyclerViewOffset += dy
        // Defaults to true when navView is null.
        val isNavShown = navView?.isShown ?: true
        if (!homeFragment.isAnimatingNav) {
            // Hiding needs a downward scroll and a bar that is shown, while any upward scroll
            // starts a slide back to zero, even if the bar is already in place.
            if (dy > 0 && isNavShown) {
                // Moving down the list: slide the nav bar and ad out of view
                val diff = navView!!.height.toFloat()
                val bottomNavAnimator = ObjectAnimator.ofFloat(navView, "translationY", diff)
                bottomNavAnimator.duration = 200L
                homeFragment.isAnimatingNav = true
                bottomNavAnimator.start()
                bottomNavAnimator.addListener(NavSlideOutEndListener(this))
                val bottomAdViewAnimator = ObjectAnimator.ofFloat(homeFragment.mAdView, "translationY", diff)
                bottomAdViewAnimator.duration = 200L
                bottomAdViewAnimator.start()
            } else if (dy < 0) {
                // Moving up the list: bring the nav bar and ad back
                val diff = 0f
                val bottomNavAnimator = ObjectAnimator.ofFloat(navView!!, "translationY", diff)
                bottomNavAnimator.duration = 200L
                bottomNavAnimator.start()
                homeFragment.isAnimatingNav = true
                bottomNavAnimator.addListener(NavSlideInEndListener(this))
                val bottomAdViewAnimator = ObjectAnimator.ofFloat(homeFragment.mAdView, "translationY", diff)
                bottomAdViewAnimator.duration = 200L
                bottomAdViewAnimator.start()
            }
        }


        // Any other layout manager ends the method here, so no further users are loaded.
        val layoutManager = recyclerView.layoutManager as? WrapGridLayoutManager ?: return
        val lastVisibleItemPos = layoutManager.findLastCompletelyVisibleItemPosition()

        // Adjust number here to increase from when list is full to when new items should be loaded
        var offset = Shared.currentUser.homeFetchedUsers.size - 2

        // With 20 fetched users the offset is 18, so loadMore fires once the last fully visible
        // position reaches 18. Lists of two or fewer users never trigger it, and every scroll
        // event past the mark calls it again.
        if (offset > 0 && lastVisibleItemPos >= offset) {
            homeFragment.loadMore()
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }
}
