/*
 * Each getView inflates a fresh row and binds it through a new AnswerViewHolder. The holder splits
 * the stored answer text into an optional image and the visible text, then fills in the author
 * line and profile image. When the author's data or picture is not yet on the answer, the holder
 * stores a completion object on the answer instead. Those objects, like the click listeners, keep
 * a reference to the holder, which reaches the activity and the question through its adapter.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.community.AQuestion
import com.alvomex.merosathi.ui.community.AnAnswer
import com.alvomex.merosathi.ui.community.CategoryType
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.alterac.blurkit.BlurLayout

/**
 * Lists every answer of one question, one detail_answer_row each, like CommunityAdapter shows the
 * top answer.
 */
class DetailAnswerAdapter(
    internal val inflater: LayoutInflater,
    val activity: DetailAnswerActivity,
    val question: AQuestion
) : BaseAdapter() {
    private var answers: MutableList<AnAnswer> = mutableListOf()

    /**
     * Replaces the list reference without redrawing; the caller must call notifyDataSetChanged for
     * the rows to change.
     */
    fun setAnswerList(list: MutableList<AnAnswer>) {
        answers = list
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // convertView is ignored, so every row starts from the layout's defaults and no visibility
        // or listener set for an earlier answer carries over.
        val view = inflater.inflate(R.layout.detail_answer_row, parent, false)
        AnswerViewHolder(this, view).setDetails(answers[position])
        return view
    }

    override fun getCount(): Int {
        return answers.count()
    }

    override fun getItem(position: Int): Any {
        return answers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Used only to hold a row's views; it is neither attached as the view's tag nor reused between
     * calls.
     */
    class AnswerViewHolder(val adapter: DetailAnswerAdapter, view: View) : RecyclerView.ViewHolder(view) {
        var authorView: TextView = view.findViewById(R.id.answer_author_textview)
        var answerView: TextView = view.findViewById(R.id.answer_textview)
        var profileImageView: ImageView = view.findViewById(R.id.profile_imageview)
        var answerImageView: ImageView = view.findViewById(R.id.answer_imageview)
        var blurLayout: BlurLayout = view.findViewById(R.id.blurLayout)

        fun setDetails(answer: AnAnswer) {
            val answerWithImage = answer.answerText ?: ""
            // The image tag is shown as an image (blurred in the adult category) and removed from
            // the text; the edited marker is shown as "(Edited)".
            val pattern = Regex("\\[HSCOMIMAGE: https://firebasestorage.*\\]")
            val matches = pattern.find(answerWithImage)
            if (matches != null) {
                val urlString = matches.value.substring(1, matches.value.length - 1).replace("HSCOMIMAGE: ", "")
                answerImageView.visibility = View.VISIBLE
                Glide.with(adapter.activity).load(urlString).listener(object : RequestListener<Drawable> {
                    // Returning false lets Glide handle the failure itself.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    // Returning false lets Glide still put the image into answerImageView; the
                    // blur starts only once an image has loaded.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        if (adapter.question.category == CategoryType.adult) {
                            blurLayout.startBlur()
                            blurLayout.visibility = View.VISIBLE
                        }
                        return false
                    }
                }).into(answerImageView)
            }
            // The tag is removed first and the marker then becomes "(Edited)", so
            // "Hi[...]\n(HSCOMIMAGE:Edited)" shows as "Hi\n(Edited)".
            answerView.text = Regex("\\(HSCOMIMAGE:Edited\\)").replace(pattern.replace(answerWithImage, ""), "(Edited)")

            // A missing timestamp is formatted as 0.0.
            val timeText = "\nAnswered: " + Helper.changeTimeStampToReadableString(answer.timeStamp ?: 0.0)
            // Anonymous answers show the nickname or "Anonymous" and keep the default image.
            if (answer.anonymous) {
                authorView.text = (if (answer.posterNickName.isNullOrEmpty()) "Anonymous" else answer.posterNickName) + timeText
                authorView.setOnClickListener(AuthorTextNoOpClickListener)
                // Returning here also skips the profile image and its click listener.
                return
            }
            if ((answer.authorId ?: "") == Shared.currentUser.id) {
                // My own answer: tapping the name edits it.
                authorView.text = Helper.answerUserDetails(Shared.currentUser) + timeText
                authorView.setOnClickListener(AuthorTextEditClickListener(this, answer))
            } else if (answer.author != null) {
                authorView.text = Helper.answerUserDetails(answer.author!!) + timeText
                authorView.setOnClickListener(AuthorTextDisplayClickListener(this, answer))
            } else {
                // The author line keeps the layout's text and gets no listener here;
                // AuthorTextAction is kept on the answer instead.
                answer.authorCompletion = AuthorTextAction(this, answer, timeText)
            }

            // Even for the current user's own answer, this reads answer.author and not
            // Shared.currentUser.
            val author = answer.author
            // A bitmap the author already holds wins over its URL; with neither,
            // SetAuthorImageAction is kept on the answer and the layout's image stays.
            if (author?.profileImage != null) {
                profileImageView.setImageBitmap(author.profileImage)
            } else if (!author?.profileImageUrl.isNullOrEmpty()) {
                Glide.with(adapter.activity).load(author?.profileImageUrl).into(profileImageView)
            } else {
                answer.authorImageCompletion = SetAuthorImageAction(this, answer)
            }
            // Set for every non-anonymous answer, including those whose author has not loaded yet.
            profileImageView.setOnClickListener(AuthorImageClickListener(this, answer))
        }

        fun displayAuthorInMatchActivity(author: MSUser) {
            // The author goes to the profile screen through the current user object, as in
            // CommunityAdapter.
            Shared.currentUser.displayUser = author
            val intent = Intent(adapter.activity, MatchProfileActivity::class.java)
            intent.putExtra("activityContext", "CommunityDisplayAnswer")
            adapter.activity.startActivity(intent)
        }
    }
}
