/*
 * Shows one feed item's detail as a list: row 0 is the feed's header with its image, the
 * notification's sender and a timestamp, and each later row is a user from reactorList, offset by
 * one. getItemViewType and onCreateViewHolder pick the layout by position, and onBindViewHolder
 * routes each holder to the fill method for its row. reactorList and notifByUser are public vars
 * set from outside, and the adapter never notifies itself, so whoever changes them must call
 * notifyDataSetChanged. Image taps reach the listener with the reactor's index, or -1 for the
 * notification's sender.
 */
package com.alvomex.merosathi.ui.feed

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.notifs.NotifType
import com.alvomex.merosathi.ui.notifs.Notifs
import com.bumptech.glide.Glide

class FeedDetailAdapter(
    var notif: Notifs,
    val feed: Feed,
    var notifByUser: MSUser?,
    val recyclerViewClickListener: RecyclerViewClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids; getItemViewType returns FEED_CELL only for position 0, so there is always
     * exactly one header row.
     */
    private val FEED_CELL = 0
    private val REACTOR_CELL = 1
    var reactorList : MutableList<MSUser> = mutableListOf()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            // The as? cast leaves a holder of the other type unbound instead of throwing.
            val detailHolder = holder as? FeedDetailHolder
            detailHolder?.let { fillFeedDetailHolder(it) }
        } else {
            val reactorCellHolder = holder as? ReactorCellHolder
            reactorCellHolder?.let {
                // Adapter position 3 maps to reactorList[2]; the bounds check skips rows that
                // point past the current list.
                val finalPosition = position - 1
                if (!(finalPosition < 0 || finalPosition >= reactorList.size)) {
                    fillReactorCellHolder(it, reactorList[finalPosition], finalPosition)
                }
            }
        }
    }

    /**
     * position is the reactor's index in reactorList, which is what the click listener receives.
     */
    private fun fillReactorCellHolder(holder: ReactorCellHolder, user: MSUser, position: Int) {
        if (user.profileImageUrl.isNotEmpty()) {
            MeroSathiApplication.getContext().let { context ->
                Glide.with(context)
                    .load(user.profileImageUrl)
                    .thumbnail(0.25f)
                    .into(holder.cellImage)
                    .also {
                        // The tap listener is attached only after a non-empty image URL starts
                        // loading.
                        holder.cellImage.setOnClickListener {
                            recyclerViewClickListener.recyclerViewListClicked(it, position)
                        }
                    }
            }
        } else {
            // A recycled row drops the previous reactor's picture and tap, as a new row has none.
            MeroSathiApplication.getContext().let { Glide.with(it).clear(holder.cellImage) }
            holder.cellImage.setOnClickListener(null)
        }

        feed.feedRoseFireSenders?.let {
            // A user in fireSenders is labelled fire; any other user, including one in a rose
            // list, is labelled rose.
            val type = if (it.fireSenders.contains(user.id)) "fire" else "rose"
            var string = user.fullName() + " also sent you a $type!"
            // The second line holds the first character of sex, then the address only when
            // non-empty, e.g. sex "Female" with an empty address gives "F".
            string += "\n" + if (user.sex.isNotEmpty()) user.sex[0] else ""
            if (user.address().isNotEmpty()) {
                string += ", ${user.address()}"
            }
            holder.cellDetail.text = string
        }
    }

    private fun fillFeedDetailHolder(holder: FeedDetailHolder) {
        val appContext = MeroSathiApplication.getContext()

        // The header image loads only when the first URL exists and is non-empty.
        if (feed.imageUrls.isNotEmpty() && feed.imageUrls.first() != "") {
            appContext.let {
                Glide.with(it)
                    .load(feed.imageUrls.first())
                    .thumbnail(0.25f)
                    .into(holder.cellImage)
            }

        }

        // attach notifs detail here
        notifByUser?.let {
            // Only the fire type and the four rose types fill the detail text and sender image;
            // other types leave those views as they are.
            when (notif.notifsType) {
                NotifType.fire, NotifType.redRose, NotifType.pinkRose,
                NotifType.yellowRose, NotifType.whiteRose -> {
                    holder.cellDetail.text = getDetailsFor(notif.notifsType, it)

                    // if the profile image of the notifs creator is not available
                    // use a gradient for the user instead
                    if (it.profileImageUrl.isNotEmpty()) {
                        appContext.let { context ->
                            Glide.with(context)
                                .load(it.profileImageUrl)
                                .thumbnail(0.25f)
                                .into(holder.cellUserImage)
                                .also {
                                    holder.cellUserImage.setOnClickListener {
                                        // -1 tells the listener the tap was on the notification's
                                        // sender, not on a reactor row.
                                        recyclerViewClickListener.recyclerViewListClicked(it, -1)
                                    }
                                }
                        }
                    } else {
                        // With no profile image, a gradient from Helper stands in, and it stays
                        // tappable.
                        Helper.setGradientForUser(holder.cellUserImage, it)
                        holder.cellUserImage.setOnClickListener {
                            recyclerViewClickListener.recyclerViewListClicked(it, -1)
                        }
                    }
                }
                else -> print("")
            }
        }


        // attach time stamp
        holder.cellTimeStamp.text = Helper.changeTimeStampToReadableString(feed.dateTimeStamp)
    }

    private fun getDetailsFor(notifType: NotifType, user: MSUser): String {
        val appendix = if (notifType == NotifType.fire) {
            "fire"
        } else "rose"

        // The first line uses notif.name, not the user's name, e.g. "<name> sent you a fire!".
        var string = "${notif.name} sent you a $appendix!"
        string += "\n" + if (user.sex.isNotEmpty()) user.sex[0] else ""
        if (user.address().isNotEmpty()) {
            string += ", ${user.address()}"
        }
        return string
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // here return a view based on the viewType

        if (viewType == FEED_CELL) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            val feedCell = LayoutInflater.from(parent.context).inflate(R.layout.feed_detail_cell, parent, false)
            return FeedDetailHolder(feedCell)
        }

        // return reactor cell holder
        val reactorCell = LayoutInflater.from(parent.context).inflate(R.layout.reactor_user_cell, parent, false)
        return ReactorCellHolder(reactorCell)
    }

    override fun getItemCount(): Int {
        // One header plus one row per reactor, so an empty reactorList still shows the header.
        return reactorList.size + 1
    }

    override fun getItemViewType(position: Int) = if (position == 0) {
        FEED_CELL
    }  else {
        REACTOR_CELL
    }
}
