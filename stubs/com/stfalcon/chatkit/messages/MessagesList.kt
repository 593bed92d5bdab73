// Stand-in for ChatKit's MessagesList (com.stfalcon.chatkit), written from the app's call sites.
package com.stfalcon.chatkit.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.stfalcon.chatkit.commons.models.IMessage

/** The message list: newest message at the bottom; scrolling to the top (oldest end) asks for more. */
class MessagesList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    fun <MESSAGE : IMessage> setAdapter(adapter: MessagesListAdapter<MESSAGE>) {
        // Reversed, so position 0 (the newest message) sits at the bottom.
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        layoutManager = manager
        adapter.layoutManager = manager
        super.setAdapter(adapter)
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                adapter.onScrolledTo(manager.findLastVisibleItemPosition())
            }
        })
    }
}
