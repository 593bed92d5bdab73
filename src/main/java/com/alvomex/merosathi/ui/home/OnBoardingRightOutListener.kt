/*
 * Reacts to the onboarding library's right-out event by fading out the onboarding container over
 * one second. OnBoardingAnimationListener then removes the fragment, reveals navView and saves the
 * preference through editor.
 */
package com.alvomex.merosathi.ui.home

import android.content.SharedPreferences
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ramotion.paperonboarding.PaperOnboardingFragment
import com.ramotion.paperonboarding.listeners.PaperOnboardingOnRightOutListener

class OnBoardingRightOutListener(val fragment: HomeFragment, val onBoardingFragment: PaperOnboardingFragment, val navView: BottomNavigationView?, val editor: SharedPreferences.Editor?) :
    PaperOnboardingOnRightOutListener {
    override fun onRightOut() {

        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 1000
        // fillAfter keeps the view fully transparent after the animation instead of snapping back
        // to visible.
        fadeOut.fillAfter = true

        val animListener: Animation.AnimationListener = OnBoardingAnimationListener(this)
        fadeOut.setAnimationListener(animListener)

        fragment.onBoardingFrameLayout?.startAnimation(fadeOut)
    }
}
