/*
 * Runs on the UI thread once an image deletion finishes. On failure it hides the progress bar and
 * shows a dialog. On success it removes the entry at position from the user's imageUrls, clears
 * the profile picture when urlFound, dismisses the viewer and refreshes the profile list.
 */
package com.alvomex.merosathi.ui.messages

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.merosathi.model.Shared

/**
 * Completion of FireBaseHelper.tryRemovingImageWithDownloadUrl for the image at position. urlFound
 * means the deleted image was the profile picture.
 */
class DeleteImageCallback(val fragment: ProfileFragment, val position: Int) : (Boolean, Boolean) -> Unit {
    override fun invoke(success: Boolean, urlFound: Boolean) {
        fragment.activity?.runOnUiThread {
            fragment.progressBar?.visibility = View.INVISIBLE
            if (!success) {
                fragment.context?.let {
                    MaterialDialog(it).show {
                        title(text = "Image could not be deleted!")
                        cornerRadius(16f)
                    }
                }
                return@runOnUiThread
            }
            // position must still index the deleted url, since removeAt shifts every later entry
            // down by one and throws when position is out of range.
            Shared.currentUser.imageUrls.removeAt(position)
            if (urlFound) {
                Shared.currentUser.profileImageUrl = ""
                Shared.currentUser.profileImage = null
                fragment.imageView.setImageDrawable(null)
            }
            fragment.viewer?.dismiss()
            fragment.profileViewModel.profileAdapter?.notifyDataSetChanged()
        }
    }
}
