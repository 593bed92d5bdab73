/*
 * Builds one notification record from its document id and a map that uses short keys. A missing
 * key, or a value of another type, falls back to an empty string, 0.0 or false. The type and
 * category strings are turned into enum values by the companion functions, which init calls. As a
 * result every field holds a value once construction finishes.
 */
package com.alvomex.merosathi.ui.notifs

import com.alvomex.merosathi.ui.community.CategoryType

class Notifs(id: String, dict: Map<String, Any?>) {
    var notifsId: String
    var timeStamp: Double
    var byMsUserId: String
    var notifsType: NotifType
    var feedId: String
    var commentId: String
    var name: String
    var read: Boolean
    var questionId: String
    var info: String
    var category: CategoryType

    init {
        this.notifsId = id
        // The safe cast gives 0.0 for a missing key and for any value that is not a Double; a
        // number held as a Long, for example, also reads as 0.0.
        this.timeStamp = dict.get("ts") as? Double ?: 0.0
        this.byMsUserId = dict.get("by") as? String ?: ""
        this.notifsType = getNotifType(dict.get("t") as? String ?: "")
        this.feedId = dict.get("fid") as? String ?: ""
        this.commentId = dict.get("cid") as? String ?: ""
        this.name = dict.get("n") as? String ?: ""
        this.read = dict.get("r") as? Boolean ?: false
        this.questionId = dict.get("qid") as? String ?: ""
        this.info = dict.get("i") as? String ?: ""
        // An absent "c" becomes the empty string, and getCategoryType maps that to general.
        this.category = getCategoryType(dict.get("c") as? String ?: "")
    }

    companion object {

        /**
         * Any unmatched string, including the empty string from a missing "t" key, gives none.
         */
        fun getNotifType(stringVal: String): NotifType {

            return when(stringVal) {
                "love" -> NotifType.love
                "redRose" -> NotifType.redRose
                "whiteRose" -> NotifType.redRose
                "yellowRose" -> NotifType.redRose
                "pinkRose" -> NotifType.redRose
                "fire" -> NotifType.fire
                "fc" -> NotifType.feedComment
                "r" -> NotifType.reply
                else -> NotifType.none
            }
        }

        /**
         * Accepts both the full and the short spelling of each category. Anything else, such as
         * "x" or the empty string, falls back to general.
         */
        fun getCategoryType(stringVal: String): CategoryType {

            return when (stringVal) {
                "adult" -> CategoryType.adult
                "a" -> CategoryType.adult

                "AMA" -> CategoryType.AMA
                "ama" -> CategoryType.AMA

                "confessions" -> CategoryType.confessions
                "c" -> CategoryType.confessions

                "general" -> CategoryType.general
                "g" -> CategoryType.general

                else -> CategoryType.general
            }
        }

    }
}
