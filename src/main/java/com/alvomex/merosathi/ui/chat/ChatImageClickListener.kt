package com.alvomex.merosathi.ui.chat

import android.content.Intent
import android.view.View
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity

class ChatImageClickListener(private val loader: ChatImageLoader) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(loader.activity,MatchProfileActivity::class.java)
        // The partner is looked up by id, since chatMSUsersList may hold another copy of the same
        // user; -1 when absent is passed unchanged.
        intent.putExtra("currentUserIndex", Shared.currentUser.chatMSUsersList.indexOfFirst { it.id == loader.activity.partnerUser.id } )
        intent.putExtra("activityContext", "Chat")
        loader.activity.startActivity(intent)
    }
}
