/*
 * Backs the profile screen for one user, userToLook, through a MatchAdapter. It fills that user's
 * imageUrls from the Firestore "imageCollection" document whose id is the user's id.
 * getDataAndSetUpView just calls getData. If imageUrls already has entries, getData only refreshes
 * the adapter. Otherwise it fetches the document, appends the string URLs to userToLook.imageUrls
 * in place and then refreshes the adapter, which was built with the same userToLook.
 */
package com.alvomex.merosathi.ui.matchProfile

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

class MatchViewModel (var context: Context,
                      var decorview : View,
                      var inflater: LayoutInflater,
                      var container: ViewGroup?,
                      var userToLook: MSUser,
                      var recyclerViewClickListener: RecyclerViewClickListener,
                      matchProfileMessageInterface: MatchProfileMessageInterface,
): ViewModel() {

    var users : MutableList<String>

    init {
        users = mutableListOf<String>()
    }
    /**
     * matchProfileMessageInterface is a plain constructor parameter, not a property, so it can
     * only be used in initializers like this one.
     */
    var matchAdapter : MatchAdapter? =
        MatchAdapter(context,decorview,inflater, container, userToLook, recyclerViewClickListener, matchProfileMessageInterface)

    fun getDataAndSetUpView(imageView: ImageView) {

        getData(imageView)
    }

    fun getData(imageView: ImageView) {
        // Images already loaded, only refresh the adapter
        if (userToLook.imageUrls.size > 0){
            if (matchAdapter != null) {
                matchAdapter!!.notifyDataSetChanged()
            }
            return
        }
        val userID =  this.userToLook.id
        val db = FirebaseFirestore.getInstance()
        val docRef = db.collection("imageCollection").document(userID)
        docRef.get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot) {
                    Log.e("User", documentSnapshot.data.toString())
                    // A missing document gives null data, so nothing is added and the adapter is
                    // not refreshed.
                    if (documentSnapshot.data != null) {
                        documentSnapshot.data?.get("imageUrls")?.let {
                            (it as? MutableList<*>)?.let{
                                for (item in it)
                                    if (item is String)
                                        userToLook.imageUrls.add(item)
                            }

                        }

                        if (matchAdapter != null) {
                            matchAdapter!!.notifyDataSetChanged()
                        }
                    }
                }
            })
            .addOnFailureListener { e ->
                System.out.print("get failed with $e")
            }
    }

}
