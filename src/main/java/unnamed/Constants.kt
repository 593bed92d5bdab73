package unnamed

/**
 * Names shared by writers and readers: SharedPreferences files and keys (each name is both the file
 * and the key), Firestore collections and local broadcast actions. The HS…/hS… spellings and
 * FeedsRef/feedsRef are one name each.
 */
object Constants {

    // Shown by Helper.getTermsPolicyString, which underlines 38..50 and 55..69.
    const val agreeToTermsAndPolicy = "By signing up, you agree to MeroSathi Terms of Use and Privacy Policy"

    // SharedPreferences
    const val HSInterstitialViewCount = "HSInterstitialViewCount"
    const val HSCommunityInterstitialCount = "HSCommunityInterstitialCount"
    const val HSCurrentCommunityCategoryDefault = "HSCurrentCommunityCategoryDefault"
    const val HSDidAcknowledgeAdultDefault = "HSDidAcknowledgeAdultDefault"
    const val HSLocationRadiusUserDefault = "HSLocationRadiusUserDefault"
    const val HSMinAgeFilterUserDefault = "HSMinAgeFilterUserDefault"
    const val HSMaxAgeFilterUserDefault = "HSMaxAgeFilterUserDefault"
    const val hSMinAgeFilterUserDefault = HSMinAgeFilterUserDefault
    const val hSMaxAgeFilterUserDefault = HSMaxAgeFilterUserDefault
    const val HSMaleFilterUserDefault = "HSMaleFilterUserDefault"
    const val hSMaleFilterUserDefault = HSMaleFilterUserDefault
    const val HSFemaleFilterUserDefault = "HSFemaleFilterUserDefault"
    const val hSFemaleFilterUserDefault = HSFemaleFilterUserDefault
    const val hSAllFilterUserDefault = "HSAllFilterUserDefault"
    const val HSLocationBoolUserDefault = "HSLocationBoolUserDefault"
    const val hSLocationBoolUserDefault = HSLocationBoolUserDefault
    const val HSCountryBoolUserDefault = "HSCountryBoolUserDefault"
    const val hSCountryBoolUserDefault = HSCountryBoolUserDefault
    const val HSCountryNameUserDefault = "HSCountryNameUserDefault"
    const val hSCountryNameUserDefault = HSCountryNameUserDefault
    const val HSCountryFlagIdUserDefault = "HSCountryFlagIdUserDefault"
    const val hSCountryFlagIdUserDefault = HSCountryFlagIdUserDefault

    // Firestore collections (recentUpdates is also its own document id)
    const val FeedsRef = "feeds"
    const val feedsRef = FeedsRef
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
    const val didUserLoggedOut = "didUserLoggedOut"
    const val didRegisterNewUser = "didRegisterNewUser"
    const val didRecieveChatUser = "didRecieveChatUser"
    const val didRecieveLocationFilterUser = "didRecieveLocationFilterUser"
    const val didReceiveNewNotifUpdate = "didReceiveNewNotifUpdate"
    const val shouldLoadRewardedAd = "shouldLoadRewardedAd"
    const val newFeedsShared = "newFeedsShared"
    const val newQuestionAsked = "newQuestionAsked"
    const val newAnswerPosted = "newAnswerPosted"
}
