/*
 * Callback for a tapped message row, with its view, position and user.
 */
package com.alvomex.merosathi.ui.messages

import android.view.View
import com.alvomex.merosathi.model.MSUser

interface MessageRecyclerViewClickListener {
    fun recyclerViewListClicked(v: View, position: Int, user: MSUser)
}
