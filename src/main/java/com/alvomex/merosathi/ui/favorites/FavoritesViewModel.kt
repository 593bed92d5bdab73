/*
 * Holds the favorites adapter, built over Shared.currentUser.favoritedMSUsersList, and fills that
 * shared list from Firestore. startCollectingData requests the "users" document for each favorited
 * id whose profile is not already in the list. Each result is appended asynchronously, marked if
 * blocked, and followed by an adapter refresh, so rows appear in the order the responses arrive.
 */
package com.alvomex.merosathi.ui.favorites

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.lifecycle.ViewModel

import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.firebase.firestore.FirebaseFirestore

class FavoritesViewModel(inflater: LayoutInflater, container: ViewGroup?) : ViewModel() {

var users: MutableList<MSUser> = Shared.currentUser.favoritedMSUsersList
var inflater: LayoutInflater = inflater
var container: ViewGroup? = container
var favAdapter : FavoriteAdapter? = null

    init {
        // The adapter is created once, when the view model is constructed, and is reused for every
        // later refresh.
        favAdapter = FavoriteAdapter(inflater, container, users)
    }

fun startCollectingData() {
    val db = FirebaseFirestore.getInstance()

    for (otherUserId in Shared.currentUser.favoritedList) {

        // Skip favorites whose profile is already loaded
        val doesExist: List<MSUser> =
        Shared.currentUser.favoritedMSUsersList.filter filterName@{
            return@filterName it.id.equals(otherUserId)
        }

        // Ids that are already loaded are skipped, so calling this again only requests the missing
        // profiles.
        if (doesExist.count() > 0) {
            continue
        }

        val docRef = db.collection("users").document(otherUserId)

        docRef.get().addOnSuccessListener { document ->
            Log.e("User", document.data.toString())

            val newUser = document.toObject(MSUser::class.java)
            newUser?.let {

                // toObject does not fill id, so it is copied from the document key.
                it.id = document.id
            }

            newUser?.let {
                Shared.currentUser.favoritedMSUsersList.add(it)

                if (Shared.currentUser.wasUserBlockedWith(it.id)) {
                    it.wasBlocked = true
                }

                it.loadProfileImage {
                }

                favAdapter?.let {
                    // The adapter is refreshed after each profile, so the list grows one row per
                    // response.
                    it.updateUsersList()
                    it.notifyDataSetChanged()
                }
            }

        }
            .addOnFailureListener { exception ->
                print("get failed with ${exception}")
            }
    }
}

}
