/*
 * Runs on the UI thread to merge a load-more batch with the pending female users. It shuffles the
 * batch, appends it to the shared home list, notifies the adapter of the inserted range and then
 * clears the loading flag.
 */
package com.alvomex.merosathi.ui.home

import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared

class LoadMoreUsersRunnable(
    private val listener: LoadMoreSuccessListener,
    private val newUsersList: MutableList<MSUser>
) : Runnable {
    override fun run() {
        val freshFemales = listener.fragment.femaleFetchedUsers
        // Swaps in a fresh list so that the taken female users are merged only once.
        listener.fragment.femaleFetchedUsers = mutableListOf()
        for (femaleUser in freshFemales){
            val availableUser = Shared.currentUser.checkToSeeIfUserIsAlreadyAvailable(femaleUser.id)
            if (availableUser == null )
                newUsersList.add(femaleUser)
        }
        newUsersList.shuffle()

        val prevCount = Shared.currentUser.homeFetchedUsers.size
        if (!newUsersList.isEmpty()) {
            Shared.currentUser.homeFetchedUsers.addAll(newUsersList)
            listener.fragment.homeUserAdapter.notifyItemRangeInserted(prevCount, newUsersList.size)
        }
        listener.fragment.isLoading = false
    }
}
