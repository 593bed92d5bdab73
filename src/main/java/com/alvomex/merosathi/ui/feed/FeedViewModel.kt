/*
 * Keeps the feed list and its FeedGridAdapter, filled from SharedFeed. startCollectingData uses
 * SharedFeed.feeds when it already has entries and otherwise fetches and appends.
 * startCollectingMoreData pages further only after a first load. isLoading stops requests from
 * overlapping, and adapter updates go through activity.runOnUiThread.
 */
package com.alvomex.merosathi.ui.feed

import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

class FeedViewModel(private val layoutInflater: LayoutInflater, internal val activity: AppCompatActivity, private val feedRecyclerViewClickListener: FeedRecyclerViewClickListener): ViewModel() {

    var isLoading: Boolean = false
    var feedsList = mutableListOf<Feed>()
    var feedGridAdapter: FeedGridAdapter? = FeedGridAdapter(activity, feedRecyclerViewClickListener)

    fun startCollectingData() {
        if (isLoading) return
        isLoading = true

        // Assigning SharedFeed.feeds makes feedsList the same list object, so later appends here
        // also change SharedFeed.feeds.
        if (SharedFeed.feeds.size > 0) {
            activity.runOnUiThread {
                feedsList = SharedFeed.feeds
                feedGridAdapter?.feedList = SharedFeed.feeds
                feedGridAdapter?.notifyDataSetChanged()
            }
            isLoading = false
            return
        }

        SharedFeed.fetchFeeds { status, flist ->

            for (feed in flist) {
                feedsList.add(feed)
            }

            activity.runOnUiThread {
                feedGridAdapter?.feedList = feedsList
                feedGridAdapter?.notifyDataSetChanged()
            }

            isLoading = false
        }
    }

    fun startCollectingMoreData() {
        if (isLoading) return
        if (feedsList.size == 0) return
        // Without a cursor nothing is left to load, and the list is not refreshed from inside the
        // scroll callback that asked.
        if (SharedFeed.lastSnapshot == null) return

        isLoading = true

        SharedFeed.loadMoreFeeds { status, flist ->
            for (feed in flist) {
                // Skips feeds already present by feedId with a linear scan; for example, 20 held
                // and 10 arriving means up to 200 comparisons.
                if (feedsList.none { it.feedId == feed.feedId }) {
                    feedsList.add(feed)
                }
            }

            activity.runOnUiThread {
                feedGridAdapter?.feedList = feedsList
                feedGridAdapter?.notifyDataSetChanged()
            }

            isLoading = false
        }
    }

}
