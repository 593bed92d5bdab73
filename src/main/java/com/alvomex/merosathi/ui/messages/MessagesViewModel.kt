/*
 * Backs a message list: it owns a MessageAdapter and asks MessageListViewModel for the first or
 * next batch of messages, redrawing the adapter when each fetch completes. Message data lives in
 * MessageListViewModel.messageList, which both the fetch calls and the receiver read or replace.
 * startCollectingData registers the receiver for the chat-user broadcast, and onCleared removes
 * it, so registration lasts until the ViewModel is cleared.
 */
package com.alvomex.merosathi.ui.messages

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.model.MSUser
import unnamed.Constants

class MessagesViewModel(var inflater: LayoutInflater, var container: ViewGroup?, itemListener: MessageRecyclerViewClickListener) : ViewModel() {


    var messageUsers: List<MSUser> = mutableListOf<MSUser>()
    var messageAdapter: MessageAdapter? = MessageAdapter(inflater, container ,  itemListener)


    fun startCollectingData() {
        // Register the Receiver
        val context = MeroSathiApplication.getContext();
        // Without an application context no receiver is registered, so re-sorting on new chat
        // users never happens, but the first fetch still runs.
        if ( context != null)  {


            LocalBroadcastManager.getInstance(context).registerReceiver(broadCastReceiver, IntentFilter(Constants.didRecieveChatUser))
        }
        MessageListViewModel.fetchData( completion = {
            if (messageAdapter != null) {
                messageAdapter!!.notifyDataSetChanged()
            }
        })
    }
    fun fetchMoreMessages() {
        // Asks for the next batch of messages; the adapter is redrawn only when that fetch reports
        // completion.
        MessageListViewModel.fetchNextBatchData( completion = {
            if (messageAdapter != null) {
                messageAdapter!!.notifyDataSetChanged()
            }
        })
    }


    val broadCastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // Other actions delivered to this receiver are ignored and leave the list untouched.
            if (intent?.action == Constants.didRecieveChatUser)
            {

                // Unblocked users first, then the most recent conversations first
                MessageListViewModel.messageList = MessageListViewModel.messageList.sortedWith(
                    compareBy<HSMessage> { it.userDetails?.wasBlocked ?: false }.thenByDescending(
                        HSMessage::timeStamp)).toMutableList()

                messageAdapter!!.notifyDataSetChanged()
            }

        }
    }

    override fun onCleared() {
        val context = MeroSathiApplication.getContext();
        // Unregisters only under the same context check used when registering.
        if ( context != null)  {

        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadCastReceiver);
    }
}


}
