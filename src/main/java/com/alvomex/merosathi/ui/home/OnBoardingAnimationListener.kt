/*
 * Runs when the onboarding fade-out ends. It removes the onboarding fragment, shows the bottom
 * navigation and stores a flag saying onboarding was completed.
 */
package com.alvomex.merosathi.ui.home

import android.view.View
import android.view.animation.Animation

class OnBoardingAnimationListener(private val listener: OnBoardingRightOutListener ) : Animation.AnimationListener{

    override fun onAnimationRepeat(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation?) {
        listener.fragment.fragmentManager!!.beginTransaction().remove(listener.onBoardingFragment)
            .commit()
        listener.navView?.visibility = View.VISIBLE
        // The flag is saved through commit(), which writes synchronously, so later reads see
        // onboarding as finished.
        listener.editor?.putBoolean("firstOnBoardingDefaultBoolean", true)
        listener.editor?.commit()
    }

    override fun onAnimationStart(animation: Animation?) {
    }

}
