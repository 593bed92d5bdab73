// Stand-in for ChatKit's MessagesListAdapter (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.messages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.MessageContentType
import com.stfalcon.chatkit.utils.DateFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Rows of messages, newest first (shown at the bottom), with a day header above each day's
 * messages. Messages whose author id is senderId are outgoing: right-aligned, blue bubble.
 * Incoming ones are left-aligned, grey, with the author's avatar. Image messages draw their url
 * through the ImageLoader.
 */
class MessagesListAdapter<MESSAGE : IMessage>(
    private val senderId: String,
    private val imageLoader: ImageLoader
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun interface OnLoadMoreListener {
        fun onLoadMore(page: Int, totalItemsCount: Int)
    }

    private val messages = ArrayList<MESSAGE>()
    private val rows = ArrayList<Any>()
    private var loadMoreListener: OnLoadMoreListener? = null
    private var dateHeadersFormatter: DateFormatter.Formatter? = null
    private var page = 0
    private var askedAtCount = -1
    internal var layoutManager: LinearLayoutManager? = null

    fun addToStart(message: MESSAGE, scroll: Boolean) {
        messages.add(0, message)
        rebuildRows()
        if (scroll) layoutManager?.scrollToPosition(0)
    }

    fun addToEnd(messages: List<MESSAGE>, reverse: Boolean) {
        // With reverse set, a reversed copy is added and the caller's list is left as it is,
        // unlike ChatKit's adapter, which reverses the passed list in place.
        this.messages.addAll(if (reverse) messages.reversed() else messages)
        rebuildRows()
    }

    fun setLoadMoreListener(listener: OnLoadMoreListener) {
        loadMoreListener = listener
    }

    fun setDateHeadersFormatter(formatter: DateFormatter.Formatter) {
        dateHeadersFormatter = formatter
        notifyDataSetChanged()
    }

    /** Called by MessagesList on scroll: reaching the oldest row asks once per message count for more. */
    internal fun onScrolledTo(lastVisiblePosition: Int) {
        val listener = loadMoreListener ?: return
        if (rows.isEmpty() || lastVisiblePosition < rows.size - 1 || askedAtCount == messages.size) return
        askedAtCount = messages.size
        page++
        listener.onLoadMore(page, messages.size)
    }

    private fun rebuildRows() {
        rows.clear()
        for (i in messages.indices) {
            rows.add(messages[i])
            val next = messages.getOrNull(i + 1)
            if (next == null || !sameDay(messages[i].createdAt, next.createdAt)) rows.add(messages[i].createdAt)
        }
        // Every change redraws the whole list with notifyDataSetChanged in this stub, so new rows
        // appear without the insert animations that ChatKit's adapter gets from
        // notifyItemRangeInserted.
        notifyDataSetChanged()
    }

    private fun sameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = if (rows[position] is Date) HEADER else MESSAGE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == HEADER) HeaderHolder(parent) else MessageHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (holder is HeaderHolder) {
            val date = row as Date
            holder.text.text = dateHeadersFormatter?.format(date)
                ?: SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date)
            return
        }
        @Suppress("UNCHECKED_CAST")
        (holder as MessagesListAdapter<MESSAGE>.MessageHolder).bind(row as MESSAGE)
    }

    private class HeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(TextView(parent.context)) {
        val text = itemView as TextView

        init {
            text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            text.gravity = Gravity.CENTER
            text.setTextColor(Color.GRAY)
            text.textSize = 12f
            val pad = dp(parent, 8)
            text.setPadding(pad, pad, pad, pad)
        }
    }

    private inner class MessageHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LinearLayout(parent.context)) {
        val row = itemView as LinearLayout
        val avatar = ImageView(parent.context)
        val bubble = LinearLayout(parent.context)
        val text = TextView(parent.context)
        val image = ImageView(parent.context)
        val time = TextView(parent.context)

        init {
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.orientation = LinearLayout.HORIZONTAL
            val pad = dp(parent, 4)
            row.setPadding(pad * 2, pad, pad * 2, pad)
            row.addView(avatar, LinearLayout.LayoutParams(dp(parent, 36), dp(parent, 36)).apply { rightMargin = pad * 2 })
            bubble.orientation = LinearLayout.VERTICAL
            bubble.setPadding(pad * 3, pad * 2, pad * 3, pad * 2)
            bubble.addView(image, LinearLayout.LayoutParams(dp(parent, 200), dp(parent, 200)))
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            bubble.addView(text)
            text.textSize = 16f
            bubble.addView(time)
            time.textSize = 11f
            row.addView(bubble, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun bind(message: MESSAGE) {
            val outgoing = message.user.getId() == senderId
            row.gravity = if (outgoing) Gravity.END else Gravity.START
            bubble.background = GradientDrawable().apply {
                cornerRadius = dp(row, 16).toFloat()
                setColor(if (outgoing) Color.rgb(33, 150, 243) else Color.rgb(232, 232, 232))
            }
            text.setTextColor(if (outgoing) Color.WHITE else Color.BLACK)
            time.setTextColor(if (outgoing) Color.WHITE else Color.DKGRAY)
            time.text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.createdAt)

            val avatarUrl = message.user.getAvatar()
            if (!outgoing && avatarUrl.isNotEmpty()) {
                avatar.visibility = View.VISIBLE
                imageLoader.loadImage(avatar, avatarUrl, null)
            } else {
                avatar.visibility = View.GONE
            }

            val imageUrl = (message as? MessageContentType.Image)?.getImageUrl()
            if (imageUrl != null) {
                image.visibility = View.VISIBLE
                text.visibility = View.GONE
                imageLoader.loadImage(image, imageUrl, null)
            } else {
                image.visibility = View.GONE
                text.visibility = View.VISIBLE
                text.text = message.text
            }
        }
    }

    private companion object {
        const val HEADER = 0
        const val MESSAGE_ROW = 1

        fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density).toInt()
    }
}
