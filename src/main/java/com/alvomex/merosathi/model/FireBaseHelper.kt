/*
 * Wraps Firebase Storage and Firestore calls made on behalf of the signed-in user held in
 * Shared.currentUser. It deletes an uploaded image, loads another user by document id, and merges
 * the current user back into the users collection. Results reach callers through completion
 * callbacks run from the Firebase task listeners, so they arrive asynchronously.
 */
package com.alvomex.merosathi.model

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage

object FireBaseHelper {

    fun tryRemovingImageWithDownloadUrl(imageDownloadUrl: String, completion: (success: Boolean, urlFound: Boolean) -> Unit) {
        val storage = FirebaseStorage.getInstance()
        val imageReference = storage.getReferenceFromUrl(imageDownloadUrl)
        // The Firestore cleanup runs only after the Storage delete succeeds. Its updates are not
        // awaited, so completion can run before they finish.
        imageReference.delete()
                .addOnSuccessListener {
                    val firestore = FirebaseFirestore.getInstance()
                    firestore.collection("imageCollection").document(Shared.currentUser.id)
                            .update("imageUrls", FieldValue.arrayRemove(imageDownloadUrl))
                    // urlFound is true only when the deleted image was the profile image, which is
                    // then cleared to an empty string.
                    if (imageDownloadUrl.equals(Shared.currentUser.profileImageUrl)) {
                        firestore.collection("users").document(Shared.currentUser.id)
                                .update("profileImageUrl", "")
                        return@addOnSuccessListener completion(true, true)

                    } else {
                        return@addOnSuccessListener completion(true, false)
                    }

                }
                .addOnFailureListener {
                    // A failed delete leaves both Firestore documents untouched.
                    return@addOnFailureListener completion(false, false)
                }
    }


    fun getUserFromFirebaseWithId(id: String, completion: (user: MSUser?) -> Unit) {
        // An empty id returns null at once, without any Firestore read.
        if (id.isEmpty()) return completion(null)
        val firestore = FirebaseFirestore.getInstance()
        val docRef = firestore.collection("users").document(id)
        docRef.get()
                .addOnSuccessListener { document ->
                    Log.e("User", document.data.toString())
                    // toObject gives null for a missing document, which falls through to
                    // completion(null) below.
                    val newChatMSUser = document.toObject(MSUser::class.java)
                    newChatMSUser?.id = id
                    // IMPORTANT set the id of MSUser everytime not just the imageUrl
                    newChatMSUser?.let {
                        // Before the user is returned, the blocked flag is set, its profile image
                        // load is started without waiting, and it is added to the current user's
                        // chat list.
                        if (Shared.currentUser.wasUserBlockedWith(id))
                        { newChatMSUser.wasBlocked = true }
                        newChatMSUser.loadProfileImage { }
                        Shared.currentUser.chatMSUsersList?.add(newChatMSUser) // need to add this users so that he can directly chat with this user later
                        return@addOnSuccessListener completion(newChatMSUser)
                    }
                    return@addOnSuccessListener completion(null) // nil or no user
                }
                .addOnFailureListener { exception -> print("get failed with $exception")
                    return@addOnFailureListener completion(null) // nil or no user
                }
    }

    /**
     * Writes Shared.currentUser back to users/<id>, merged into the stored document.
     */
    fun updateFiredUser() {
        // Merge overwrites only the keys present in the map and keeps the other stored fields.
        FirebaseFirestore.getInstance().collection("users").document(Shared.currentUser.id)
                .set(Shared.currentUser.getUserDataAsHashMap(), SetOptions.merge())
    }
}
