/*
 * Looks up the four views of the feed_detail_cell layout once per inflated row, for
 * FeedDetailAdapter's header binding.
 */
package com.alvomex.merosathi.ui.feed

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R

class FeedDetailHolder(private val view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Because these types are non-null, a layout missing any of these ids fails at construction.
     */
    var cellImage : ImageView = view.findViewById(R.id.feed_cell_image)
    var cellDetail : TextView = view.findViewById(R.id.feed_notif_detail)
    var cellUserImage : ImageView = view.findViewById(R.id.feed_user_image)
    var cellTimeStamp : TextView = view.findViewById(R.id.feed_time_stamp)
}
