package com.alvomex.merosathi.ui.messages

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems

/**
 * Offers the actions for the image shown in the viewer: make it the profile picture, delete it,
 * or close the choices.
 */
class EditButtonListener(val fragment: ProfileFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        val context = view?.context ?: return
        MaterialDialog(context).show {
            cornerRadius(16f)
            listItems(items = listOf("Make Profile Picture", "Delete", "Close")) { _, index, _ ->
                when (index) {
                    0 -> fragment.makeThisAsProfilePicture()
                    1 -> fragment.deleteImageAt(fragment.currentImagePostion)
                }
            }
        }
    }
}
