/*
 * Shows the shared MessageListViewModel.messageList in message_row views and lets one row be
 * removed and then restored. The adapter reads and changes that shared list directly. restoreItem
 * undoes the most recent removeItem, and also puts the user id back into the current user's
 * chatList.
 */
package com.alvomex.merosathi.ui.messages

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.messages.MessageListViewModel.messageList

class MessageAdapter(private val inflater: LayoutInflater,
                     private var container: ViewGroup?, var itemListener: MessageRecyclerViewClickListener) : RecyclerView.Adapter<MessageMSUserViewHolder>() {
    var removedElement: HSMessage? = null

    override fun onBindViewHolder(holder: MessageMSUserViewHolder, position: Int) {
        // Skips binding a position past the end of the list if the shared list got shorter before
        // a refresh.
        if(position < messageList.size) {
            holder.setMSUserDetails(messageList[position])
        }
    }

    /**
     * Keeps one undo slot, so a second removal overwrites the first. The chat list changes only
     * when user details were loaded.
     */
    fun removeItem(position: Int) {
        val count = messageList.size
        if(count <= position) {
            return
        }
        removedElement = messageList.removeAt(position)

        removedElement?.let {
            it.userDetails?.let {user->
                val chatUserIds = Shared.currentUser.chatList
                chatUserIds.remove(user.id)
            }
            notifyItemRemoved(position);
            // Rebinds rows from the removed position onward. Here count is the list size before
            // the removal.
            notifyItemRangeChanged(position, count);
        }
    }

    fun restoreItem(position: Int) {
        removedElement?.let {
            it.userDetails?.let {user->
                user.wasBlocked = Shared.currentUser.wasUserBlockedWith(user.id)
                    val chatUserIds = Shared.currentUser.chatList
                    chatUserIds.add(user.id)
            }
            messageList.add(position, it)
            removedElement = null
            notifyItemInserted(position);
        }
    }

    override fun getItemCount(): Int {
        return messageList.size
    }

    // inflate the item layout and create the holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageMSUserViewHolder {
        val view = inflater.inflate(R.layout.message_row, container, false)
        return MessageMSUserViewHolder(view, itemListener)
    }
}
