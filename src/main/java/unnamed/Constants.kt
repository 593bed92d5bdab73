/*
 * Each name here is matched as an exact string by every reader and writer, so the value is what
 * counts and the Kotlin name is only a handle. In agreeToTermsAndPolicy, "Terms of Use" spans
 * indices 38 up to 50 exclusive (12 characters) and "Privacy Policy" spans 55 up to 69 (14
 * characters). Rewording the sentence therefore moves those underline offsets, and the sign-in
 * test checks the underlined text against both phrases.
 */
package unnamed

/**
 * Names shared by writers and readers: SharedPreferences files and keys (each name is both the file
 * and the key), Firestore collections and local broadcast actions.
 */
object Constants {

    // Shown by Helper.getTermsPolicyString, which underlines 38..50 and 55..69.
    const val agreeToTermsAndPolicy = "By signing up, you agree to MeroSathi Terms of Use and Privacy Policy"

    // SharedPreferences
    const val HSInterstitialViewCount = "HSInterstitialViewCount"
    /**
     * Renaming one of these values makes preferences saved under the old file and key unreachable,
     * so a stored filter or count falls back to its default.
     */
    const val HSCommunityInterstitialCount = "HSCommunityInterstitialCount"
    const val HSCurrentCommunityCategoryDefault = "HSCurrentCommunityCategoryDefault"
    const val HSDidAcknowledgeAdultDefault = "HSDidAcknowledgeAdultDefault"
    const val HSLocationRadiusUserDefault = "HSLocationRadiusUserDefault"
    const val HSMinAgeFilterUserDefault = "HSMinAgeFilterUserDefault"
    const val HSMaxAgeFilterUserDefault = "HSMaxAgeFilterUserDefault"
    const val HSMaleFilterUserDefault = "HSMaleFilterUserDefault"
    const val HSFemaleFilterUserDefault = "HSFemaleFilterUserDefault"
    const val HSAllFilterUserDefault = "HSAllFilterUserDefault"
    const val HSLocationBoolUserDefault = "HSLocationBoolUserDefault"
    const val HSCountryBoolUserDefault = "HSCountryBoolUserDefault"
    const val HSCountryNameUserDefault = "HSCountryNameUserDefault"
    const val HSCountryFlagIdUserDefault = "HSCountryFlagIdUserDefault"

    // Firestore collections (recentUpdates is also its own document id)
    const val feedsRef = "feeds"
    /**
     * Changing a value points reads and writes at a different Firestore collection, leaving
     * existing documents behind under the old name.
     */
    const val roseCountRef = "roseCount"
    const val recentUpdates = "recentUpdates"
    const val communityQuestions = "communityQuestions"
    const val communityAdultQuestions = "communityAdultQuestions"
    const val communityConfessionQuestions = "communityConfessionQuestions"
    const val communityAMAQuestions = "communityAMAQuestions"
    const val communityAnswers = "answers"
    const val subscriptionLists = "subscriptionLists"

    // Local broadcast actions
    const val didUserLoggedIn = "didUserLoggedIn"
    /**
     * In the sign-in tests, a didUserLoggedOut broadcast empties Shared.currentUser.firstName and
     * a later didUserLoggedIn loads the user again.
     */
    const val didUserLoggedOut = "didUserLoggedOut"
    const val didRegisterNewUser = "didRegisterNewUser"
    /**
     * Sender and receiver must both use the constant, since a broadcast reaches only receivers
     * registered for the identical action string.
     */
    const val didRecieveChatUser = "didRecieveChatUser"
    const val didRecieveLocationFilterUser = "didRecieveLocationFilterUser"
    const val didReceiveNewNotifUpdate = "didReceiveNewNotifUpdate"
    const val shouldLoadRewardedAd = "shouldLoadRewardedAd"
    const val newFeedsShared = "newFeedsShared"
    const val newQuestionAsked = "newQuestionAsked"
    const val newAnswerPosted = "newAnswerPosted"
}
