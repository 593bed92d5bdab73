/*
 * Processes a paged Firestore result for the home grid. It advances or clears
 * QueryHelper.lastSnapshot and turns unseen documents into MSUser objects. It flags blocked users,
 * filters by age and hands the batch to LoadMoreUsersRunnable on the UI thread, which merges it
 * with the pending female users. If the page came back small and the filter is not FemaleOnly, it
 * calls fragment.loadMore() again.
 */
package com.alvomex.merosathi.ui.home

import android.util.Log
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.SexFilterType
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class LoadMoreSuccessListener(val fragment: HomeFragment) : OnSuccessListener<QuerySnapshot> {
    override fun onSuccess(snapshot: QuerySnapshot) {

        // Fewer documents than homeQueryLimit marks the last page, and the null cursor tells later
        // queries that nothing further remains.
        if (snapshot.documents.count() < fragment.homeQueryLimit)
            QueryHelper.lastSnapshot = null
        else
            QueryHelper.lastSnapshot = snapshot.last()

        val newUsersList = mutableListOf<MSUser>()

        for (doc in snapshot.documents) {
            if (doc.id != Shared.currentUser.id) {
                val availableUser = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(doc.id)
                if (availableUser == null) {
                    var fetchedUser = doc.toObject(MSUser::class.java)
                    fetchedUser?.id = doc.id

                    if (fetchedUser != null) {
                        if (Shared.currentUser.wasUserBlockedWith(fetchedUser.id))
                            fetchedUser.wasBlocked = true
                        if (fetchedUser.firstName == "Jane") {
                            Log.d("Current age", "Jane" )
                        }
                        // Users without a date of birth are kept regardless of the age filter
                        if ((QueryHelper.isAgeBetweenAgeFilter(fetchedUser.getAgeFromDOB())) || fetchedUser.dateOfBirth == "") {
                            fetchedUser.getLocationForUser(LocationUserCallback)
                            fetchedUser.loadProfileImage(NoOpProfileImageCallback)

                            newUsersList.add(fetchedUser)
                        }
                    }
                }
            }
        }
        fragment.activity?.runOnUiThread(LoadMoreUsersRunnable(this, newUsersList))

        val threshold = if (QueryHelper.currentFilterStatus.sexStatus == SexFilterType.AllTypes)
            fragment.femaleQueryLimit / 2
        else
            fragment.femaleQueryLimit / 2

        // A page smaller than half of femaleQueryLimit triggers another load. For example, with a
        // limit of 20 the threshold is 10, so 7 documents fetch again, unless only females are
        // being shown.
        if (snapshot.documents.count() < threshold && QueryHelper.currentFilterStatus.sexStatus != SexFilterType.FemaleOnly)
            fragment.loadMore()
    }
}
