/*
 * Routes broadcast actions named in Constants to the home fragment. Logout resets the shared user
 * and notification state, and login or registration re-checks the session. The other actions
 * refresh the badge, the feed list or the notification dot, or show a rewarded ad, with that UI
 * work posted to the main thread. A null intent or action becomes an empty string and matches no
 * branch.
 */
package com.alvomex.merosathi.ui.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.View

import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers

import unnamed.Constants

class HomeBroadcastReceiver(private val fragment: HomeFragment) : BroadcastReceiver () {

    override fun onReceive(context: Context?, intent: Intent?) {
        val action: String = intent?.action ?: ""
        when (action) {
            Constants.didUserLoggedOut -> {
                Shared.currentUser = MSUser()
                // The signed-out user's notifications go with them; the next user's are gathered anew.
                SharedNotifsUsers.listener?.remove()
                SharedNotifsUsers.notifsList = mutableListOf()
                SharedNotifsUsers.lastSnapshot = null
            }
            Constants.didRecieveChatUser -> {
                fragment.activity?.runOnUiThread {
                    fragment.handleBadgeCount()
                }
            }
            Constants.didRegisterNewUser, Constants.didUserLoggedIn -> {
                fragment.checkIfUserIsLoggedIn()
            }
            Constants.didRecieveLocationFilterUser -> {
                fragment.activity?.runOnUiThread {
                    // positionStart counts the feed rows the adapter has already been told about,
                    // and 0 means this is the first batch, so the whole list is refreshed. For
                    // example, with positionStart 10 and 16 users, rows 10 to 15 are announced as
                    // 6 inserts and positionStart becomes 16.
                    if (fragment.positionStart == 0) {
                        fragment.homeUserAdapter.notifyDataSetChanged()
                        fragment.positionStart = Shared.currentUser.homeFetchedUsers.size
                    } else {
                        val itemCount = Shared.currentUser.homeFetchedUsers.size - (fragment.positionStart)
                        fragment.homeUserAdapter.notifyItemRangeInserted(fragment.positionStart, itemCount)
                        fragment.positionStart = Shared.currentUser.homeFetchedUsers.size
                    }
                    fragment.progressBar?.visibility = View.INVISIBLE
                }

            }
            Constants.didReceiveNewNotifUpdate -> {
                fragment.activity?.runOnUiThread {
                    fragment.notifRedIndicator.visibility = View.VISIBLE
                }
            }
            Constants.shouldLoadRewardedAd -> {
                fragment.activity?.runOnUiThread {
                    fragment.showRewardedAd()
                }
            }
        }
    }
}
