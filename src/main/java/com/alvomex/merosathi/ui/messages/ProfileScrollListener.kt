package com.alvomex.merosathi.ui.messages

import android.animation.ObjectAnimator
import android.widget.AbsListView
import android.widget.ListView
import androidx.core.animation.doOnEnd
import com.alvomex.merosathi.navView

/**
 * Hides the bottom nav bar and banner ad while the profile list scrolls down and shows them again
 * on scroll up, like the home grid does.
 */
class ProfileScrollListener(val fragment: ProfileFragment, var lastFirstVisibleItem: Int, var lastTop: Int, var scrollState: Int, val listView: ListView) : AbsListView.OnScrollListener {

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        this.scrollState = scrollState
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        val top = listView.getChildAt(0)?.top ?: 0
        // Positive when moving down the list, negative when moving up.
        val dy = if (firstVisibleItem == lastFirstVisibleItem) lastTop - top else firstVisibleItem - lastFirstVisibleItem
        lastFirstVisibleItem = firstVisibleItem
        lastTop = top
        // Layout passes also call onScroll; only a scroll by the user moves the bars.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || fragment.isAnimatingNav) return

        val isNavShown = navView.translationY == 0f
        val diff = if (dy > 0 && isNavShown) navView.height.toFloat() else if (dy < 0 && !isNavShown) 0f else return
        fragment.isAnimatingNav = true
        val bottomNavAnimator = ObjectAnimator.ofFloat(navView, "translationY", diff)
        bottomNavAnimator.duration = 200L
        bottomNavAnimator.doOnEnd { fragment.isAnimatingNav = false }
        bottomNavAnimator.start()
        val bottomAdViewAnimator = ObjectAnimator.ofFloat(fragment.mAdView, "translationY", diff)
        bottomAdViewAnimator.duration = 200L
        bottomAdViewAnimator.start()
    }
}
