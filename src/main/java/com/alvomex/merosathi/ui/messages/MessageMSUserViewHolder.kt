package com.alvomex.merosathi.ui.messages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.bumptech.glide.Glide

import kotlin.random.Random

class MessageMSUserViewHolder(private val view: View, private var itemListener: MessageRecyclerViewClickListener) : RecyclerView.ViewHolder(view), View.OnClickListener {
    var currentMessage: HSMessage? = null
    init {
        view.setOnClickListener(this)
    }
    internal fun setMSUserDetails(message: HSMessage) {


        this.currentMessage = message


        val imageView = view.findViewById(R.id.profile_imageview) as ImageView
        val nameLabel = view.findViewById(R.id.name_textview) as TextView
        val timeLabel = view.findViewById(R.id.time_textview) as TextView
        val messageLabel = view.findViewById(R.id.message_textview) as TextView
        val isBlockedImageview = view.findViewById(R.id.block_imageview) as ImageView
        // The dot is shown only for a message not sent by this user whose read flag is known and
        // false; a recycled row starts without it.
        (view.findViewById(R.id.blue_dot_view) as TextView).visibility = View.INVISIBLE
        if (!message.myMsg && message.isReadByReceiver != null) {
            if (!(message.isReadByReceiver ?: false)) {
                val blueDotView = view.findViewById(R.id.blue_dot_view) as TextView
                blueDotView.visibility = View.VISIBLE
            }
        }

        val msUser = message.userDetails
        if (msUser != null) {
            isBlockedImageview.visibility = if (msUser.wasBlocked) View.VISIBLE else View.INVISIBLE
            nameLabel.setText(msUser.fullName())
            setImageForUser(imageView, msUser)
        } else {
            // User details are not loaded yet; fill them in once they arrive, unless the row
            // shows another message by then
            message.userCompletionBlock = {
                if (message.userDetails != null && currentMessage === message) {
                    val msUser = message.userDetails!!
                    isBlockedImageview.visibility = if (msUser.wasBlocked) View.VISIBLE else View.INVISIBLE
                    nameLabel.setText(msUser.fullName())
                    setImageForUser(imageView, msUser)
                }
            }
        }


        timeLabel.setText(changeTimeStanpToReadableString(message.timeStamp))
        messageLabel.setText(message.msg)
    }
    override fun onClick(v: View?) {
        if (v == null) { return }
        val currentMessage = this.currentMessage ?: return
        currentMessage.userDetails ?: return

        // After the thread is marked read, the holder rebinds whatever message it shows at that
        // moment so the read state is redrawn.
        MessageListViewModel.markThreadAsReadIfNeeded(currentMessage.threadId) {
            this.currentMessage?.let { setMSUserDetails(it) }
        }

        itemListener.recyclerViewListClicked(v, this.adapterPosition, currentMessage.userDetails!!)
    }
    fun setImageForUser(imageView: ImageView, user: MSUser) {
        // Order of preference: cached bitmap, then URL, then a generated gradient. An empty URL
        // counts as no URL.
        if (user.profileImage != null) {
            imageView.setImageBitmap(user.profileImage)
        } else if (user.profileImageUrl != "") {
            val context = MeroSathiApplication.getContext()
            if (context != null) {
                Glide.with(context).load(user.profileImageUrl).into(imageView)
            }
        } else {
            setGradientForUser(imageView, user)
        }
    }
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        // Two random colours are created once and stored on the user, so the same user keeps the
        // same gradient on every rebind.
        if (model.colorIntarray == null) {
            model.colorIntarray = (intArrayOf(
                    Color.rgb(Random.nextInt(0, 256), Random.nextInt(0, 256), Random.nextInt(0, 256)), Color.rgb(Random.nextInt(0, 256), Random.nextInt(0, 256), Random.nextInt(0, 256))))
        }
        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray)
        imageView.setImageDrawable(gradientDrawable)
    }
    fun changeTimeStanpToReadableString(timestamp: Double): String {
        if (timestamp == 0.0) {
            return ""
        }
        // The timestamp is in seconds, e.g. 1.5 becomes 1500 ms. Zero is treated as unset.
        val timestampMiliseconds = (timestamp) * 1000
        val context = MeroSathiApplication.getContext()
        // Times resolve to the minute, and times older than a week show a date with an abbreviated
        // month.
        return DateUtils.getRelativeDateTimeString(context, timestampMiliseconds.toLong(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString()
    }
}
