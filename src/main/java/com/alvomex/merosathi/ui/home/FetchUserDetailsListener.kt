/*
 * Handles the signed-in user's Firestore document once it arrives. If the document exists and maps
 * to MSUser, it becomes Shared.currentUser, with its id taken from userId. The fragment then
 * updates the profile image, badge and online state, starts chat, favourites and notification
 * loading, and fetches home users once a location is known. Finally it runs the notification,
 * alert and zodiac setup steps in order. If the document is missing, the registration form opens
 * instead. current marks when the fetch began and is used only to log the elapsed seconds.
 */
package com.alvomex.merosathi.ui.home

import android.content.Intent
import android.util.Log

import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.alvomex.merosathi.ui.messages.MessageListViewModel
import com.alvomex.merosathi.ui.messages.MessageManagerFirebase
import com.alvomex.merosathi.navView
import com.alvomex.merosathi.ui.loginRegister.RegisterFormActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot

import java.util.Calendar

class FetchUserDetailsListener (private val fragment: HomeFragment, private val userId: String, val current: Calendar): OnSuccessListener<DocumentSnapshot> {

    override fun onSuccess(snapshot: DocumentSnapshot) {
        Log.e("User", "${snapshot.data}")
        if (snapshot.exists()) {
            val user = snapshot.toObject(MSUser::class.java)
            if (user != null) {
                Shared.currentUser = user
                // The id is set right after the assignment, so every later step in this method,
                // including the chat-list reset, sees this user's id.
                Shared.currentUser.id = userId
                fragment.updateImageViewForCurrentUser()
                if (Shared.currentUser.badgeCount > 0) {
                    Helper.showBadge(fragment.inflater, navView, Shared.currentUser.badgeCount.toInt())
                }
                val next = Calendar.getInstance()
                // Logs elapsed whole seconds since current. For example, 2500 ms between the two
                // instants logs 2.
                Log.d("Time diff", "${(next.time.time - current.time.time)/1000}")
                Log.d("Shared CurrentUser", "${Shared.currentUser}")
                fragment.setUserOnlineOfflineMode()
                Shared.currentUser.loadChatList()
                // Live chat list: counts unread threads into badgeCount and sends didRecieveChatUser.
                MessageManagerFirebase.loadChatList { }
                // The Messages tab's list and query start afresh for this user's id.
                MessageListViewModel.reset()
                Shared.currentUser.loadLoveFavList()
                SharedNotifsUsers.gatherNotifsList {
                    fragment.activity?.runOnUiThread {
                        fragment.setNotifIndicatorLabel()
                    }
                }
                // Home users are fetched only after the location lookup answers. On failure, a
                // device location request is started first, and fetchUsers runs in either case.
                Shared.currentUser.getLocationForUser { success, location -> 
                    if (!success) {
                        fragment.locationService.getLocation(fragment.activity!!)
                    }
                    fragment.fetchUsers()
                }
                fragment.handleNotifClickOpen()
                fragment.setUpPushNotif()
                fragment.updateAndroidCountIfNeeded()
                fragment.showNewAlert()
                fragment.setUpZodiacButton()
            }
        } else {
            fragment.activity?.runOnUiThread {
                // There is no profile document yet, so the auth uid is stored as the current id
                // before the registration form opens.
                Shared.currentUser.id = fragment.auth.currentUser!!.uid
                val intent = Intent(fragment.activity, RegisterFormActivity::class.java)
                fragment.activity?.startActivity(intent)
            }
        }
    }

}
