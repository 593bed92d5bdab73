/*
 * Click handler for the author text that forwards the answer's author to the holder's
 * displayAuthorInMatchActivity.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.view.View
import com.alvomex.merosathi.ui.community.AnAnswer

class AuthorTextDisplayClickListener(private val holder: DetailAnswerAdapter.AnswerViewHolder, private val answer: AnAnswer) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        // Requires answer.author to be set, because a null author makes the assertion throw.
        holder.displayAuthorInMatchActivity(answer.author!!)
    }
}
