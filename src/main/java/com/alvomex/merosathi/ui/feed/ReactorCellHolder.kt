/*
 * View holder with an image and a text view, looked up by id from the inflated cell.
 */
package com.alvomex.merosathi.ui.feed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.R

class ReactorCellHolder(view: View):  RecyclerView.ViewHolder(view) {

    private val view = view
    var cellImage: ImageView
    var cellDetail: TextView

    /**
     * The layout must contain both ids, since the views are non-null and are assigned once here.
     */
    init {
        cellImage = view.findViewById(R.id.feed_user_image)
        cellDetail = view.findViewById(R.id.feed_notif_detail)
    }
}
