/*
 * Click handler for an answer's author picture, passing that answer's author to the holder's
 * displayAuthorInMatchActivity.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.view.View
import com.alvomex.merosathi.ui.community.AnAnswer

class AuthorImageClickListener(
    private val holder: DetailAnswerAdapter.AnswerViewHolder,
    private val answer: AnAnswer
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Answers without an author ignore the click rather than reaching the non-null assertion.
        if (answer.author != null) {
            holder.displayAuthorInMatchActivity(answer.author!!)
        }
    }
}
