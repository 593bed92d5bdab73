/*
 * A no-argument function object that, when invoked, fills the holder's author line with the
 * author's details followed by a time text. It also makes that line clickable so that it shows the
 * author.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.ui.community.AnAnswer

class AuthorTextAction(
    private val holder: DetailAnswerAdapter.AnswerViewHolder,
    private val answer: AnAnswer,
    private val timeText: String?
) :
    () -> Unit {
    override fun invoke() {
        // View changes are posted to the activity's UI thread, so invoke can run from a background
        // thread.
        holder.adapter.activity.runOnUiThread {
            // answer.author must be set, or the assertion throws; a null timeText is appended as
            // the text "null".
            holder.authorView.text =
                StringBuilder().append(Helper.answerUserDetails(answer.author!!))
                    .append(timeText).toString()
            holder.authorView.setOnClickListener {
                holder.displayAuthorInMatchActivity(answer.author!!)
            }
        }
    }
}
