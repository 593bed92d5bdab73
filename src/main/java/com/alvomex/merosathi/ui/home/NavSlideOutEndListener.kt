/*
 * An animator listener that clears homeFragment.isAnimatingNav when its animation ends, while
 * repeat, cancel and start events do nothing.
 */
package com.alvomex.merosathi.ui.home

import android.animation.Animator

class NavSlideOutEndListener(val listener: HomeGridScrollListener) : Animator.AnimatorListener{
    override fun onAnimationRepeat(animator: Animator?) {
    }

    override fun onAnimationEnd(animator: Animator?) {
        listener.homeFragment.isAnimatingNav = false
    }

    override fun onAnimationCancel(animator: Animator?) {
    }

    override fun onAnimationStart(animator: Animator?) {
    }
}
