/*
 * Builds the four-page onboarding fragment shown by the PaperOnboarding library. Each call creates
 * fresh pages and a fresh fragment.
 */
package com.alvomex.merosathi.Service

import android.graphics.Color
import com.alvomex.merosathi.R
import com.ramotion.paperonboarding.PaperOnboardingFragment
import com.ramotion.paperonboarding.PaperOnboardingPage

object OnBoardingHelper {

    fun onBoarding(): PaperOnboardingFragment {
        // The arguments are the title, the description, the background color, then the content
        // image and the bottom-bar icon resources. Color.parseColor throws
        // IllegalArgumentException on a malformed hex string, so a bad color literal fails here at
        // runtime.
        val favoritesListPage = PaperOnboardingPage("Favorites List",
            "See your favorites list by tapping \u272B in bottom navigation bar at any time.", Color.parseColor("#9B90BC"),
            R.drawable.home_fav_highlighted, R.drawable.ic_favorites)
        val lovePage = PaperOnboardingPage("Love",
            "Show your love by tapping \uD83D\uDC96 while checking out your match profile.", Color.parseColor("#678FB4"),
            R.drawable.love_highlighted, R.drawable.ic_love_clicked)
        val favoritesPage = PaperOnboardingPage("Favorites",
            "Save profile as favorites by tapping \u2B50\uFE0F while checking out your match profile.", Color.parseColor("#65B0B4"),
            R.drawable.fav_highlighted, R.drawable.ic_fav_clicked)

        val loveListPage = PaperOnboardingPage("Love List",
            "See your favorites list by tapping \uD83D\uDC96\uFE0F in your profile page", Color.parseColor("#996D73"),
            R.drawable.profile_highlighted, R.drawable.ic_love_clicked)

        // Pages appear in the order they are added, so reordering these calls reorders the
        // screens.
        val onboard = ArrayList<PaperOnboardingPage>()
        onboard.add(favoritesListPage)
        onboard.add(lovePage)
        onboard.add(favoritesPage)
        onboard.add(loveListPage)

        return PaperOnboardingFragment.newInstance(onboard)

    }
}
