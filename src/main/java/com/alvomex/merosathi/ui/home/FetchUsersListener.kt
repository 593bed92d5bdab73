/*
 * Turns one page of home-feed user documents into MSUser objects added to
 * Shared.currentUser.homeFetchedUsers, then refreshes the fragment's list on the UI thread.
 * QueryHelper.lastSnapshot holds the paging cursor for the next query. A document is skipped if it
 * is the current user or an id already held. It is kept only if its age passes the age filter or
 * its date of birth is empty. Afterwards the fragment's pending femaleFetchedUsers are merged in
 * without duplicates, and the whole list is shuffled.
 */
package com.alvomex.merosathi.ui.home

import android.util.Log
import android.view.View

import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

import java.util.Collections

class FetchUsersListener (private val fragment: HomeFragment) : OnSuccessListener<QuerySnapshot> {

    override fun onSuccess(snapshot: QuerySnapshot?) {
        if (snapshot == null) {
            Log.d("Fetching Home Users","SnapShots gathered is corrupt!")
            return
        }

        // a page smaller than the query limit means there is nothing more to page through
        if (snapshot.documents.size < fragment.homeQueryLimit) {
            QueryHelper.lastSnapshot = null
        } else {
            // This is the start point for the next page. For example, with a limit of 20, a page
            // of 20 documents keeps its last one, while a page of 12 clears the cursor.
            QueryHelper.lastSnapshot = snapshot.last()
        }

        for (userFields in snapshot.documents) {

            if (userFields.id != Shared.currentUser.id) {

                // A non-null result means this id is already held, so the document is not mapped
                // or added again.
                val tempUser = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(userFields.id)

                if (tempUser == null) {
                    val fetchedUser = userFields.toObject(MSUser::class.java)
                    fetchedUser?.id = userFields.id


                    if (fetchedUser != null) {
                        if (Shared.currentUser.wasUserBlockedWith(fetchedUser.id)) {
                            // Blocked users are still added to the list; they are only flagged.
                            fetchedUser.wasBlocked = true
                        }
                        val age = fetchedUser.getAgeFromDOB()
                        when {
                            QueryHelper.isAgeBetweenAgeFilter(age ) -> {
                                fetchedUser.loadProfileImage{}
                                fetchedUser.getLocationForUser { _, _ -> }
                                Shared.currentUser.homeFetchedUsers.add(fetchedUser)
                            }
                            // Reached only when the age filter fails. A user with an empty date of
                            // birth has no age to test, so they are kept rather than dropped.
                            fetchedUser.dateOfBirth == "" -> {
                                fetchedUser.loadProfileImage {}
                                fetchedUser.getLocationForUser { _, _ -> }
                                Shared.currentUser.homeFetchedUsers.add( fetchedUser)
                            }
                            else -> {}
                        }
                    }
                }
            }
        }
        fragment.isLoading = false
        fragment.activity?.runOnUiThread {
            val fetchedFemaleUsers = fragment.femaleFetchedUsers
            // The field is replaced with a fresh list before merging, so each pending user is
            // merged only once.
            fragment.femaleFetchedUsers = mutableListOf()
            for (user in fetchedFemaleUsers) {
                if (Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(user.id) == null) {
                    Shared.currentUser.homeFetchedUsers.add(user)
                }
            }
            // Shuffling reorders earlier pages too, so the whole data set is reported as changed
            // rather than as inserted rows.
            Collections.shuffle(Shared.currentUser.homeFetchedUsers)
            fragment.homeUserAdapter.notifyDataSetChanged()
            fragment.progressBar?.visibility = View.INVISIBLE
        }
    }
}
