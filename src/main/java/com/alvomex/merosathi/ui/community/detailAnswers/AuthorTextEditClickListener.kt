/*
 * Click handler that opens EditReplyActivity for one answer. The Intent carries no extras, so the
 * handler first puts the adapter's question and this answer into SharedQuestions static fields,
 * which hand them to the new screen.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.content.Intent
import android.view.View
import com.alvomex.merosathi.ui.community.AnAnswer
import com.alvomex.merosathi.ui.community.EditReplyActivity
import com.alvomex.merosathi.ui.community.SharedQuestions

class AuthorTextEditClickListener(
    private val holder: DetailAnswerAdapter.AnswerViewHolder,
    private val answer: AnAnswer
) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.activity.runOnUiThread {
            // Both fields are set before startActivity so they hold this answer when the activity
            // starts, and a later click overwrites them.
            SharedQuestions.editReplyAnswerToQuestion = holder.adapter.question
            SharedQuestions.editReplyAnswer = answer
            val intent = Intent(holder.adapter.activity, EditReplyActivity::class.java)
            holder.adapter.activity.startActivity(intent)
        }
    }
}
