package com.alvomex.merosathi.ui.chat

import android.content.Intent
import android.view.View
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity

class ChatImageClickListener(private val loader: ChatImageLoader) : View.OnClickListener {
    override fun onClick(view: View?) {
        val intent = Intent(loader.activity,MatchProfileActivity::class.java)
        // indexOf yields -1 when partnerUser is absent from chatMSUsersList; that -1 is passed
        // unchanged.
        intent.putExtra("currentUserIndex", Shared.currentUser.chatMSUsersList.indexOf(loader.activity.partnerUser) )
        intent.putExtra("activityContext", "Chat")
        loader.activity.startActivity(intent)
    }
}
