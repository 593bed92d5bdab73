/*
 * Shows the current user's profile photo and supplies the image list that ProfileAdapter draws.
 * getDataAndSetUpView uses the in-memory bitmap if present, otherwise loads profileImageUrl with
 * Glide. If Shared.currentUser already holds image URLs it only redraws; otherwise it reads the
 * user's document from the Firestore imageCollection, prepends each URL to
 * Shared.currentUser.imageUrls and then redraws. Shared.currentUser is the state passed between
 * this class and the adapter.
 */
package com.alvomex.merosathi.ui.messages

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.profile.ProfileAdapter
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class ProfileViewModel(var inflater: LayoutInflater, var container: ViewGroup?, var context: Context?, var recyclerViewClickListener: RecyclerViewClickListener, zodiacInterface: ZodiacInterface ) : ViewModel() {


    var profileAdapter: ProfileAdapter? = ProfileAdapter(inflater, container,  context, recyclerViewClickListener, zodiacInterface)



    fun getDataAndSetUpView(imageView: ImageView)
    {

        if (Shared.currentUser.profileImage != null)
        {
            imageView.setImageBitmap(Shared.currentUser.profileImage)
        } else {

            // An empty URL skips loading, so the view keeps whatever image it had.
            if (Shared.currentUser.profileImageUrl != "") {
                val context = MeroSathiApplication.getContext()
                if (context != null) {
                    Glide.with(context).load(Shared.currentUser.profileImageUrl).into(imageView)
                }
            }

        }

        // Image URLs already loaded, only refresh the list
        if (Shared.currentUser != null && Shared.currentUser.imageUrls.size > 0) {
            profileAdapter?.notifyDataSetChanged()
            return }

       val user =  Shared.currentUser

        var userId: String? = user.id

        if (userId == null)
        {
            // Falls back to the signed-in Firebase uid when the user model has no id; if that is
            // also null or empty, nothing is fetched and the list is not redrawn.
            userId = FirebaseAuth.getInstance().uid

        }
        if (userId.isNullOrEmpty() == false) {
            val database = FirebaseFirestore.getInstance()
            val docRef = database.collection("imageCollection").document(userId)
            docRef.get()
                .addOnSuccessListener { document ->

                    Log.e("User", document.data.toString())

                    if (document.data != null) {

                        // The safe cast yields null when the field is missing or is not a list, so
                        // no URLs are added.
                        val imageUrls = document.data!!["imageUrls"] as? MutableList<*>
                        imageUrls?.forEach { item ->
                            if (item is String) {
                                // Inserting each at index 0 reverses the stored order: ["a", "b"]
                                // ends up as ["b", "a"]. Items that are not strings are skipped.
                                Shared.currentUser.imageUrls.add(0, item)
                            }
                        }
                    }
                    // Redraws whether or not the document exists, so edited details show too.
                    profileAdapter?.notifyDataSetChanged()

                }
                .addOnFailureListener { exception ->
                    System.out.print("get failed with $exception")
                }
        }


        }
    }
