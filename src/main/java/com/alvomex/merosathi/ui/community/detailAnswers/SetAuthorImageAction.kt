/*
 * A no-argument function object that, when invoked, shows the bitmap of the answer author's
 * profile in the holder's image view on the UI thread.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import com.alvomex.merosathi.ui.community.AnAnswer

class SetAuthorImageAction(private val holder: DetailAnswerAdapter.AnswerViewHolder, private val answer: AnAnswer) :
    () -> Unit {
    override fun invoke() {
        holder.adapter.activity.runOnUiThread{
            // With no author, the safe call passes null to the image view.
            holder.profileImageView.setImageBitmap(answer.author?.profileImage)
        }
    }
}
