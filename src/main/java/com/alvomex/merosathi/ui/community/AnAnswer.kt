/*
 * Builds an answer from a map with short keys, then works out who wrote it. The constructor reads
 * the nickname, author id, anonymous flag, text, timestamp and vote counts. getAuthorData then
 * takes one of three paths: the anonymous path, a nickname-only MSUser, or a Firestore read from
 * users by authorId. Each path ends by calling authorCompletion, and the Firestore path also loads
 * the profile image and then calls authorImageCompletion.
 */
package com.alvomex.merosathi.ui.community

import android.util.Log
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore

class AnAnswer(id: String, dict: Map<String, Any>) {
    var id: String
    var questionId: String ?= ""
    var feedId: String ?= ""
    var authorId: String ?= ""
    var answerText: String? = ""
    var timeStamp: Double?= 0.0
    var upVoteCount: Double ?= 0.0
    var downVoteCount: Double ?= 0.0
    var posterNickName: String ?= ""

    var author: MSUser? = null
    var anonymous = false
    var up = 0.0
    var down = 0.0

    /**
     * Assigning this after author is already set runs it at once, so the callback can be set
     * before or after getAuthorData finishes.
     */
    var authorCompletion: (() -> Unit)? = null
        set(value) {
            field = value
            if (author != null) {
                field?.invoke()
            }
        }
    var authorImageCompletion: (() -> Unit)? = null
        set(value) {
            field = value
            if (author?.profileImage != null) {
                field?.invoke()
            }
        }

    init {
        this.id = id
        this.posterNickName = dict["nn"] as? String
        this.authorId = dict["by"] as? String
        // A missing or non-Boolean value counts as not anonymous.
        this.anonymous = dict["a"] as? Boolean ?: false
        val rawAnswer = dict["r"] as? String ?: ""
        // Every U+FFFC object replacement character is removed from the text.
        answerText = rawAnswer.replace("\ufffc", "", true)
        // as? Double gives null for any other numeric type, such as a Long, while up and down
        // below fall back to 0.0.
        this.timeStamp = dict["ts"] as? Double
        this.up = dict["u"] as? Double ?: 0.0
        this.down = dict["d"] as? Double ?: 0.0
    }

    fun getAuthorData() {
        if (anonymous) {
            prepareAnonymousUser()
            return
        }
        // A stored nickname takes precedence over the author id, so nickname posts cause no
        // Firestore read.
        if (posterNickName != null && posterNickName?.isNotEmpty() == true) {
            prepareNickNameUser(posterNickName!!)
        } else if (authorId != null) {
            val db = FirebaseFirestore.getInstance().collection("users").document(authorId!!)
            db.get().addOnSuccessListener { documentSnapshot ->
                Log.e("User", documentSnapshot.data.toString())
                val user = documentSnapshot.toObject(MSUser::class.java)
                user?.id = documentSnapshot.id
                user?.let {
                    // A blocked author is still kept as author and is only flagged with
                    // wasBlocked.
                    if (Shared.currentUser.wasUserBlockedWith(it.id)) {
                        it.wasBlocked = true
                    }
                    this.author = it
                    author?.loadProfileImage {
                        authorImageCompletion?.invoke()
                    }
                    authorCompletion?.invoke()
                }
            }.addOnFailureListener {
                // A failed read falls back to the anonymous path, which still calls
                // authorCompletion.
                prepareAnonymousUser()
            }
        }
    }

    fun prepareAnonymousUser() {
        val user = MSUser()
        user.id = authorId ?: ""
        authorCompletion?.invoke()
    }

    fun prepareNickNameUser(nickName: String) {
        val user = MSUser()
        user.id = authorId ?: ""
        user.nn = nickName
        this.author = user
        authorCompletion?.invoke()
    }
}
