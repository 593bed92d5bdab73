/*
 * Binds Feed items to feed_cell views for a RecyclerView and passes taps on the author image to
 * the click listener. onBindViewHolder fills the timestamp, first image, caption and reaction
 * counts right away. It also sets two callbacks on the Feed that refresh the author and reaction
 * views on the UI thread once that data arrives. The holder's itemView tag records which feed the
 * cell currently shows, and both callbacks check it so they don't write into a recycled cell.
 * FeedViewModel replaces feedList and calls notifyDataSetChanged.
 */
package com.alvomex.merosathi.ui.feed

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.bumptech.glide.Glide

class FeedGridAdapter(activity: AppCompatActivity, var itemListener: FeedRecyclerViewClickListener) : RecyclerView.Adapter<FeedCellViewHolder>() {

    internal var activity = activity
    var feedList = mutableListOf<Feed>()

    override fun getItemCount(): Int {
        return feedList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.feed_cell, parent, false)
        return FeedCellViewHolder(view, itemListener)
    }

    override fun onBindViewHolder(holder: FeedCellViewHolder, position: Int) {

        // A position past the list leaves the holder as it was instead of throwing.
        if (position >= feedList.size) {
            return
        }

        val feed = feedList[position]
        // A recycled holder shows another feed; callbacks of the feed it showed before then skip it.
        holder.itemView.tag = feed

        // Runs once the feed's author has been loaded
        feed.authorCompletion = {

            activity.runOnUiThread {
                // Compares by identity, so only the exact Feed object last bound to this cell
                // passes, not an equal copy.
                if (holder.itemView.tag !== feed) return@runOnUiThread
                holder.cellDetail.text = feed.feedByUser?.fullName() ?: ""
                val profileImageUrl = feed.feedByUser?.profileImageUrl
                // A null or empty URL shows a gradient built from the user; with no user loaded,
                // the image and its click listener stay as they were.
                if (profileImageUrl == null || profileImageUrl == "") {
                    val user = feed.feedByUser
                    if (user != null) {
                        Helper.setGradientForUser(holder.cellUserImage, user)
                        holder.cellUserImage.setOnClickListener { itemListener.userTapped(position) }
                    }
                } else {
                    Glide.with(activity).load(profileImageUrl).into(holder.cellUserImage)
                    holder.cellUserImage.setOnClickListener { itemListener.userTapped(position) }
                }
            }
        }

        holder.cellTimeStamp.text = Helper.changeTimeStampToReadableString(feed.dateTimeStamp)

        // Only the first URL is shown; thumbnail(0.25f) has Glide load a quarter-size version
        // first while the full image loads.
        if (feed.imageUrls.isNotEmpty() && feed.imageUrls.first() != "") {
            MeroSathiApplication.getContext().let { Glide.with(it).load(feed.imageUrls.first()).thumbnail(0.25f).into(holder.cellImage) }
        }

        // Shows whatever reaction data is there now; the callback below repeats this when fresher
        // data comes in.
        setRoseData(holder, feed.feedRoseFireSenders)
        feed.roseFireDataCompletion = { activity.runOnUiThread { if (holder.itemView.tag === feed) setRoseData(holder, feed.feedRoseFireSenders) } }

        if (feed.caption.isEmpty()) {
            holder.caption.text = "Added a new picture"
        }
        else {
            holder.caption.text = feed.caption
        }

    }

    /**
     * Null senders show "0" for both counts and leave the text colours alone; otherwise a count is
     * highlighted when Shared.currentUser has sent that reaction.
     */
    internal fun setRoseData(holder: FeedCellViewHolder, roseFireSenders: RoseFireSenders?) {
        val roseCount = roseFireSenders?.roseCount ?: 0
        holder.roseCount.text = roseCount.toString()

        val fireCount = roseFireSenders?.fireSenders?.size ?: 0
        holder.fireCount.text = fireCount.toString()

        if (roseFireSenders != null) {
            val defaultColor = ContextCompat.getColor(holder.itemView.context, R.color.colorPrimaryDark)

            if (roseFireSenders.didSendRoseBy(Shared.currentUser.id)) {
                holder.roseCount.setTextColor(Color.parseColor("#0a9bf5"))
            }
            else {
                holder.roseCount.setTextColor(defaultColor)
            }

            if (roseFireSenders.didSendFireBy(Shared.currentUser.id)) {
                holder.fireCount.setTextColor(Color.parseColor( "#0a9bf5"))
            }
            else {
                holder.fireCount.setTextColor(defaultColor)
            }
        }

    }

}
