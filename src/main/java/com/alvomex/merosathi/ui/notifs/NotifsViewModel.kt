package com.alvomex.merosathi.ui.notifs

import android.view.LayoutInflater

import androidx.lifecycle.ViewModel

class NotifsViewModel(layoutInflater: LayoutInflater, activity: NotifsActivity) : ViewModel() {
	var notifAdapter: NotifsAdapter = NotifsAdapter(layoutInflater, activity)
	var activity = activity
	var isLoading = false

	fun gatherNotifsList() {
		// Blocks overlapping fetches until reloadList clears the flag.
		if (isLoading) {
			return
		}
		// A non-empty shared list is shown without a fetch.
		if (SharedNotifsUsers.notifsList.size > 0) {
			notifAdapter.notifList = SharedNotifsUsers.notifsList
			notifAdapter.notifyDataSetChanged()
		} else {
			isLoading = true
			SharedNotifsUsers.gatherNotifsList {
				reloadList()
			}
		}
	}

	fun fetchNextBatchNotifs() {
		// Without a cursor there is no next page, and no callback would clear the flag.
		if (isLoading || SharedNotifsUsers.lastSnapshot == null) {
			return
		}
		isLoading = true
		SharedNotifsUsers.fetchNextBatchNotifs {
			reloadList()
		}
	}

	fun reloadList() {
		// Adapter and flag are changed on the UI thread.
		activity.runOnUiThread {
			notifAdapter.notifList = SharedNotifsUsers.notifsList
			notifAdapter.notifyDataSetChanged()
			isLoading = false
		}
	}

	fun updateWithNewNotif() {
		reloadList()
	}
}
