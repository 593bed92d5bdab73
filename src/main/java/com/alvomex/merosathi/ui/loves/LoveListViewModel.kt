/*
 * Loads, from the Firestore "users" collection, the profiles of the people in the current user's
 * lovedMeUserList and shows them through a LoveListAdapter. The users field and the adapter both
 * use the list that Shared.currentUser.lovedMeMSUsersList returns. startCollectingData starts one
 * async fetch per id that is not loaded yet. Each successful fetch appends the user to that shared
 * list, marks it if blocked, starts its image load and refreshes the adapter.
 */
package com.alvomex.merosathi.ui.loves

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class LoveListViewModel(
    var inflater: LayoutInflater,
    var container: ViewGroup?,

    ) : ViewModel() {

    var users : MutableList<MSUser>
    init {
        users = Shared.currentUser.lovedMeMSUsersList
    }
    /**
     * Kotlin runs initializers and init blocks in the order they are written, so users is already
     * assigned when this adapter is built.
     */
    var loveAdapter : LoveListAdapter? = LoveListAdapter(inflater, container, users)

    fun startCollectingData(){
        val db = FirebaseFirestore.getInstance()
        for (userId in Shared.currentUser.lovedMeUserList){
            // Skip users that have already been loaded
            if (Shared.currentUser.lovedMeMSUsersList.filter { it.id == userId}.isNotEmpty())
                continue
            val docRef = db.collection("users").document(userId)
            // Responses arrive in any order, so users are appended in completion order, not in
            // lovedMeUserList order.
            docRef.get()
                .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                    override fun onSuccess(documentSnapshot: DocumentSnapshot) {
                        Log.e("User", documentSnapshot.data.toString())
                        val user = documentSnapshot.toObject(MSUser::class.java)
                        // The document id is copied onto the object, since the id lookups and the
                        // blocked check depend on it.
                        user?.id = documentSnapshot.id

                        if (user != null) {
                            Shared.currentUser.lovedMeMSUsersList.add(user)
                            if (Shared.currentUser.wasUserBlockedWith(user.id)) {
                                user.wasBlocked = true
                            }
                            user.loadProfileImage {  }
                            if (loveAdapter != null){
                                // The adapter's own list is refreshed before it is told to redraw.
                                loveAdapter!!.updateUsersList()
                                loveAdapter!!.notifyDataSetChanged()
                            }

                        }

                    }
                })
                .addOnFailureListener { e ->
                    System.out.print("get failed with $e")
                }
        }
    }

}
