package com.alvomex.merosathi.ui.feed

import android.view.LayoutInflater

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

import com.alvomex.merosathi.model.FireBaseHelper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.notifs.Notifs

class FeedDetailViewModel(
    private val layoutInflater: LayoutInflater,
    val activity: AppCompatActivity,
    private val notif: Notifs,
    private val feed: Feed,
    recyclerViewClickListener: RecyclerViewClickListener
) : ViewModel() {

    lateinit var feedDetailAdapter : FeedDetailAdapter
    var notifByUser : MSUser? = null
    private var userlist : MutableList<String> = mutableListOf()
    var reactorList : MutableList<MSUser> = mutableListOf()
    // How many of userlist have been asked for; a null lookup or a late callback still counts.
    private var requestedCount = 0

    init {
        // The adapter is built first because every fetch below writes into it; notifByUser is
        // still null at this point and is set later.
        feedDetailAdapter = FeedDetailAdapter(notif, feed, notifByUser, recyclerViewClickListener)
        setUpUserList()
        getWhoReactedDetail()
        getReactorDetails()
    }

    private fun setUpUserList() {
        feed.feedRoseFireSenders?.let {
            userlist =
                (it.fireSenders + it.redSenders + it.pinkSenders + it.yellowSenders + it.whiteSenders)
                    .toMutableList()
        }

        // The notification creator appears in the header row, so they are left out of the reactor
        // list.
        userlist.removeIf { it == notif.byMsUserId }
    }

    private fun getReactorDetails() {
        if (userlist.isEmpty()) return
        // Fetches a page of at most five users, e.g. 5 requested of 7 gives range 6, so indices
        // 5..6 are fetched.
        var range = requestedCount + 5 - 1
        if (range > userlist.size - 1) {
            range = userlist.size - 1
        }

        for (i in requestedCount..range) {
            FireBaseHelper.getUserFromFirebaseWithId(userlist[i]) {
                it?.let {
                    // Null lookups are dropped, and users are appended in the order their
                    // callbacks arrive. A user in two sender lists (a fire and a rose) is listed
                    // once.
                    if (reactorList.none { listed -> listed.id == it.id }) reactorList.add(it)
                    feedDetailAdapter.reactorList = reactorList
                    // notifyDataSetChanged is run through runOnUiThread, which executes it on the
                    // main thread.
                    activity.runOnUiThread {
                        reloadData()
                    }
                }
            }
        }
        requestedCount = range + 1
    }

    fun fetchNextSetReactorDetails() {
        // if all reactor users are requested
        if (requestedCount == userlist.size) return

        // else fetch
        getReactorDetails()
    }

    private fun getWhoReactedDetail() {
        // look for an already available MSUser first
        val finder = MSUser()
        // A user already in memory is used before making a network lookup.
        val user = finder.checkToSeeIfUserIsAlreadyAvailable(notif.byMsUserId)

        if (user != null) {
            notifByUser = user
            feedDetailAdapter.notifByUser = user
            activity.runOnUiThread {
                reloadData()
            }
        } else {
            FireBaseHelper.getUserFromFirebaseWithId(notif.byMsUserId) {
                // A null result is stored as is, and the adapter then leaves the header details
                // unfilled.
                notifByUser = it
                feedDetailAdapter.notifByUser = notifByUser
                activity.runOnUiThread {
                    reloadData()
                }
            }
        }
    }

    internal fun reloadData() {
        feedDetailAdapter.notifyDataSetChanged()
    }

}
