/*
 * Finds one feed cell's views once, in init, and forwards taps on the fire and rose animations and
 * the caption to the listener given at construction. Each forwarded tap carries the cell's adapter
 * position.
 */
package com.alvomex.merosathi.ui.feed

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.alvomex.merosathi.R

class FeedCellViewHolder(private val view: View, private var itemListener: FeedRecyclerViewClickListener) : RecyclerView.ViewHolder(view) {
    lateinit var cellImage: ImageView
    lateinit var cellDetail : TextView
    lateinit var cellUserImage: ImageView
    lateinit var cellTimeStamp: TextView
    lateinit var roseCount: TextView
    lateinit var fireCount: TextView
    lateinit var caption: TextView
    lateinit var fireLottieView: LottieAnimationView
    lateinit var roseLottieView: LottieAnimationView


    init {
        cellImage = itemView.findViewById(R.id.feed_cell_image)
        cellDetail = itemView.findViewById(R.id.feed_name_detail)
        cellUserImage = itemView.findViewById(R.id.feed_user_image)
        cellTimeStamp = itemView.findViewById(R.id.feed_time_stamp)
        roseCount = itemView.findViewById(R.id.rose_count)
        fireCount = itemView.findViewById(R.id.fire_count)
        caption = itemView.findViewById(R.id.feed_caption)

        fireLottieView = itemView.findViewById(R.id.fire_animation_view)
        roseLottieView = itemView.findViewById(R.id.rose_animation_view)

        // adapterPosition is read when the tap happens, not when the holder is built, so it
        // follows the cell after items shift.
        fireLottieView.setOnClickListener {
            itemListener.fireTapped(adapterPosition)
        }
        roseLottieView.setOnClickListener {
            itemListener.roseTapped(adapterPosition)
        }

        // only report a caption tap when the caption is cut off with an ellipsis
        caption.setOnClickListener {
            // The layout is null until the TextView has been laid out, so a tap before then is
            // ignored.
            if (caption.layout != null){
                val textLayout = caption.layout
                val lines = textLayout.lineCount
                if (lines > 0){
                    // Only the last line is checked because a truncated caption ends there; for
                    // example, 12 hidden characters give a count of 12, which reports the tap.
                    val ellipsisCount = textLayout.getEllipsisCount(lines-1)
                    if (ellipsisCount > 0)
                        itemListener.captionTapped(adapterPosition)
                }
            }
        }

    }
}
