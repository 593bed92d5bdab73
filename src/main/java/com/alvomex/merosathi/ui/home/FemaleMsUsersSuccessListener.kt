/*
 * Handles a Firestore page of user documents for the home fragment's female list. It updates the
 * page cursor in QueryHelper and turns each unseen document into an MSUser. It flags users found
 * in the block check and keeps only those within the age filter. The kept users are added to
 * fragment.femaleFetchedUsers, and then ShuffleFemaleUsersRunnable is posted to the UI thread.
 */
package com.alvomex.merosathi.ui.home

import android.util.Log
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.Shared
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot

class FemaleMsUsersSuccessListener(val fragment: HomeFragment) : OnSuccessListener<QuerySnapshot> {


    override fun onSuccess(querySnapshot: QuerySnapshot?) {
        if (querySnapshot != null) {
            // A page shorter than femaleQueryLimit means there are no more results, so the cursor
            // is cleared. For example, with a limit of 20, 12 documents give null, while 20
            // documents store the last one for the next page.
            if (querySnapshot.documents.count() < fragment.femaleQueryLimit)
                QueryHelper.femalseLastSnapshot = null
            else
                QueryHelper.femalseLastSnapshot = querySnapshot.last()

            for (doc in querySnapshot.documents) {
                if (doc.id != Shared.currentUser.id) {
                    val availableUser = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(doc.id)
                    if (availableUser == null) {
                        var fetchedUser = doc.toObject(MSUser::class.java)
                        fetchedUser?.id = doc.id

                        if (fetchedUser != null)  {
                            if (Shared.currentUser.wasUserBlockedWith(fetchedUser.id))
                                fetchedUser.wasBlocked = true
                            if (QueryHelper.isAgeBetweenAgeFilter(fetchedUser.getAgeFromDOB())) {
                                fetchedUser.getLocationForUser(FemaleLocationUserCallback)
                                fetchedUser.loadProfileImage(FemaleProfileImageCallback)

                                fragment.femaleFetchedUsers.add(fetchedUser)
                            }
                        }
                    }
                }
            }
            fragment.activity?.runOnUiThread(ShuffleFemaleUsersRunnable(this))
        } else {
            QueryHelper.femalseLastSnapshot = null
            Log.d("Fetching Home Users", "SnapShots gathered is corrupt!")
        }
    }
}
