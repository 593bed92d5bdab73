/*
 * Wraps one chat message read from a map with short keys and finds the profile of the other person
 * in the chat. Text, ids and timestamp are read once when the object is built. receipentId,
 * threadId and myMsg are worked out again on every read, using Shared.currentUser.
 * fetchUserDetails first reuses a user the current user already holds, and otherwise loads that
 * user's Firestore document. It then stores the result in userDetails and the chat user list, and
 * runs userCompletionBlock and the given completion.
 */
package com.alvomex.merosathi.ui.messages

import android.util.Log
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore

class HSMessage(var id: String, dict: Map<String, Any?>) {

    var msg = dict["m"] as? String ?: ""
    var senderId = dict["s"] as? String ?: ""
    var receiverId = dict["r"] as? String ?: ""
    var receipentId: String = ""
        get() = if (Shared.currentUser.id == senderId) receiverId else senderId
    var threadId: String = ""
        get() = if (senderId.isNotEmpty() && receiverId.isNotEmpty()) {
            if (senderId < receiverId) {
                senderId + receiverId
            } else {
                receiverId + senderId
            }
        } else {
            ""
        }
    var itemId: String? = null
    /**
     * Because of the as? cast, a timestamp stored as a Long instead of a Double becomes 0.0.
     */
    var timeStamp = dict["ts"] as? Double ?: 0.0
    var isReadByReceiver = dict["a"] as? Boolean
    var myMsg: Boolean = false
        get() = senderId == Shared.currentUser.id
    var blockStatusUpdated: Boolean = false

    var userDetails: MSUser? = null
    var userCompletionBlock: (() -> Unit)? = null

    fun fetchUserDetails(completion: (() -> Unit)? = null) {
        // This returns without calling completion when details are already set or no other id
        // exists, so callers cannot rely on completion running in those cases.
        if (userDetails != null) {
            return
        }

        val posterId = if(Shared.currentUser.id == senderId) {
            receiverId
        } else {
            senderId
        }

        if (posterId.isEmpty()) {
            return
        }

        val me = Shared.currentUser

        val existingUser = me.checkToSeeIfUserIsAlreadyAvailable(posterId)

            if (existingUser != null) {
                val index = me.chatMSUsersList.indexOfFirst { it.id == posterId }
                if (index < 0) { //user not available in chatMSUsersList
                    Shared.currentUser.chatMSUsersList.add(existingUser)
                }
                userDetails = existingUser;
                userCompletionBlock?.invoke()

                completion?.invoke()
                return
            }


        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("users").document(posterId)

        // The listeners run asynchronously, so userDetails stays null until success. Completion
        // still runs when the document maps to null.
        docRef.get()
            .addOnSuccessListener { document ->
                if (posterId == "DPSrHl3ZdYOZrPfrm5ooNLzfkNP2") {
                    Log.e("User", "${document.data.toString()}")
                }
                val userDetails = document.toObject(MSUser::class.java)
                userDetails?.let {
                    it.id = posterId

                    if (me.wasUserBlockedWith(posterId)) {
                        it.wasBlocked = true
                    }

                    it.loadProfileImage {
                    }

                    Shared.currentUser.chatMSUsersList.add(it)
                    this.userDetails = it
                }
                userCompletionBlock?.invoke()

                completion?.invoke()
            }
            .addOnFailureListener { exception ->
                print("get failed with $exception")
            }
    }
}
