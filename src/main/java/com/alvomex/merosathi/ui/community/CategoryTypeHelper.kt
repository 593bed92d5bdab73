/*
 * Maps each CategoryType to its question collection name and to a short key string.
 */
package com.alvomex.merosathi.ui.community

import unnamed.Constants

object CategoryTypeHelper {
    /**
     * general takes the else branch, so any category without its own case uses
     * Constants.communityQuestions.
     */
    fun getCollectionNameFor(categoryType: CategoryType): String {
        return when (categoryType) {
            CategoryType.adult -> Constants.communityAdultQuestions
            CategoryType.confessions -> Constants.communityConfessionQuestions
            CategoryType.AMA -> Constants.communityAMAQuestions
            else -> Constants.communityQuestions
        }
    }

    /**
     * For example, AMA gives "ama" and general gives "g".
     */
    fun getCategoryKey(categoryType: CategoryType): String {
        return when (categoryType) {
            CategoryType.adult -> "a"
            CategoryType.confessions -> "c"
            CategoryType.AMA -> "ama"
            else -> "g"
        }
    }
}
