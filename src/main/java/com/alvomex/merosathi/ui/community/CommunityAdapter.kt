/*
 * Shows community questions in a ListView, one row per question with its top answer, an optional
 * answer image, an author line and reply, report and edit actions. Each getView call inflates a
 * new row and wraps it in a QuestionViewHolder: its init sets the current user's avatar, and
 * setDetails binds one AQuestion. Click handlers pass the chosen question, answer or user through
 * SharedQuestions and Shared.currentUser, then start the next activity. Answers and authors that
 * arrive later are applied by completion callbacks, which run on the UI thread. Parts that do not
 * apply are collapsed by setting their layout height to zero and calling requestLayout.
 */
package com.alvomex.merosathi.ui.community

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.community.detailAnswers.DetailAnswerActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.alterac.blurkit.BlurLayout

import java.util.ArrayList

import unnamed.Constants

/**
 * Callers must fill questionList before the list asks for rows, because getCount reports its size
 * and getView indexes it by position.
 */
class CommunityAdapter(
    internal val inflater: LayoutInflater,
    internal val activity: AppCompatActivity,
) : BaseAdapter() {
    /**
     * getView reads this list directly, so after replacing or changing it, call
     * notifyDataSetChanged to redraw the rows.
     */
    var questionList: MutableList<AQuestion> = ArrayList<AQuestion>()
    /**
     * This is read only when an answer image finishes loading. Changing it through updateCategory
     * does not redraw rows that are already shown.
     */
    var currentCategoryType: CategoryType? = null

    fun updateCategory(categoryType: CategoryType) {
        currentCategoryType = categoryType
    }

    /**
     * convertView is ignored and a new row is inflated on every call. No click listener or
     * visibility state carries over between rows, but each call repeats the inflation and the
     * avatar setup in init.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = inflater.inflate(R.layout.question_topanswer_row, parent, false)
        QuestionViewHolder(view).setDetails(questionList[position])
        return view
    }

    override fun getCount(): Int {
        return questionList.count()
    }

    /**
     * This returns the same fixed string for every position. Row data comes from questionList, not
     * from this method.
     */
    override fun getItem(position: Int): Any {
        return "Something"
    }

    /**
     * The id is the position itself, so ids move when items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Extends RecyclerView.ViewHolder only to hold view references; each holder lives only for the
     * row built in one getView call.
     */
    inner class QuestionViewHolder(private val view: View) :
        RecyclerView.ViewHolder(view) {

        var questionView: TextView
        var postedByView: TextView
        var reportButton: FloatingActionButton
        var authorView: TextView
        var answerView: TextView
        var profileImageView: ImageView
        var viewAllAnswer: TextView
        var answerImageView: ImageView
        var blurLayout: BlurLayout
        var editButton: FloatingActionButton
        var myProfileImageView: ImageView
        var newCommentTextView: TextView

        init {
            questionView = view.findViewById(R.id.question_textview)
            postedByView = view.findViewById(R.id.postedby_textview)
            reportButton = view.findViewById(R.id.report_button)
            authorView = view.findViewById(R.id.answer_author_textview)
            answerView = view.findViewById(R.id.answer_textview)
            profileImageView = view.findViewById(R.id.profile_imageview)
            viewAllAnswer = view.findViewById(R.id.view_all_answer_textview)
            answerImageView = view.findViewById(R.id.answer_imageview)

            // The blur overlay and the edit button start hidden. Only setAnswerText and
            // setTopAnswerAuthorText show them, and only for an adult-category image or the user's
            // own answer.
            blurLayout = view.findViewById(R.id.blurLayout)
            blurLayout.visibility = View.GONE
            editButton = view.findViewById(R.id.floating_edit_button)
            editButton.visibility = View.INVISIBLE
            // The answer author image starts with the generic person icon until
            // setTopAnswerAuthorImage sets a real image. Anonymous answers keep this icon.
            val bm = BitmapFactory.decodeResource(activity.resources, R.drawable.ic_person)
            profileImageView.setImageBitmap(bm)

            myProfileImageView = view.findViewById(R.id.comment_profile_imageview)

            // The current user's avatar is chosen in this order: the bitmap in memory, then the
            // profile URL loaded with Glide, then a gradient.
            if (Shared.currentUser.profileImage != null) myProfileImageView.setImageBitmap(Shared.currentUser.profileImage)
            else if (Shared.currentUser.profileImageUrl.isNotEmpty()) {
                Glide.with(activity).load(Shared.currentUser.profileImageUrl).into(myProfileImageView)
            } else {
                // The two random colours are made only once and stored on Shared.currentUser.
                // Later rows find the array already set and reuse the same gradient, so every row
                // shows the same colours.
                if (Shared.currentUser.colorIntarray == null) {
                    val color1 = Color.rgb(
                        (0..255).random(),
                        (0..255).random(),
                        (0..255).random()
                    )
                    val color2 = Color.rgb(
                        (0..255).random(),
                        (0..255).random(),
                        (0..255).random()
                    )
                    Shared.currentUser.colorIntarray = intArrayOf(color1, color2)
                }
                myProfileImageView.setImageDrawable(
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        Shared.currentUser.colorIntarray
                    )
                )
            }
            newCommentTextView = view.findViewById(R.id.new_answer_textview)
            newCommentTextView.setText("Add your comment")
        }

        /**
         * Binds one question to the row. It sets the reply link, the answer count, and the top
         * answer or a collapsed area, then shows the report action or hides it.
         */
        internal fun setDetails(question: AQuestion) {
            newCommentTextView.setOnClickListener {
                // ReplyActivity finds the question through SharedQuestions.replyQuestion, so it
                // must be set before the activity starts.
                SharedQuestions.replyQuestion = question
                val intent = Intent(activity, ReplyActivity::class.java)
                activity.startActivity(intent)
            }

            // The answer count is a Double, and null counts as 0. For example, 3.0 shows "View 3
            // answers" and makes the row open the detail screen.
            val numberOfAnswers = question.numberOfAnswers ?: 0.0
            val questionText = question.question ?: ""
            questionView.setText(questionText.trim())
            postedByView.setText(Helper.getPostedBy(question))
            answerView.setText("Not Answer Yet")

            // The row gets a click listener only when there are answers. Rows with zero answers do
            // nothing when tapped.
            if (numberOfAnswers > 0) {
                viewAllAnswer.setText("View ${numberOfAnswers.toInt()} answers")
                viewAllAnswer.visibility = View.VISIBLE
                var layoutParams: ViewGroup.LayoutParams = viewAllAnswer.layoutParams
                // Changing the existing LayoutParams object takes effect only after the
                // requestLayout call below.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                viewAllAnswer.requestLayout()
                view.setOnClickListener {
                    SharedQuestions.detailAnswerQuestion = question
                    val intent = Intent(activity, DetailAnswerActivity::class.java)
                    activity.startActivity(intent)
                    // The interstitial counter goes up only after the detail screen has been
                    // started from a row tap.
                    updateInterstitialCount()
                }
            } else {
                // INVISIBLE still keeps the view's space, so the height is also set to 0 to
                // collapse the link.
                viewAllAnswer.visibility = View.INVISIBLE
                var layoutParams: ViewGroup.LayoutParams = viewAllAnswer.layoutParams
                layoutParams.height = convertDpToPx(0f)
                viewAllAnswer.requestLayout()
            }

            // Without a display answer id, the answer image, the author image and the author text
            // are all collapsed to zero height. The answer text keeps its "Not Answer Yet"
            // placeholder.
            if (question.displayAnswerId.isNullOrEmpty()) {
                answerImageView.setImageDrawable(null)
                var layoutParams: ViewGroup.LayoutParams = answerImageView.layoutParams
                layoutParams.height = convertDpToPx(0f)
                answerImageView.visibility = View.INVISIBLE
                profileImageView.visibility = View.INVISIBLE

                var profileLayoutParams: ViewGroup.LayoutParams = profileImageView.layoutParams
                profileLayoutParams.height = convertDpToPx(0f)

                authorView.visibility = View.INVISIBLE
                var authorviewParams: ViewGroup.LayoutParams = authorView.layoutParams
                authorviewParams.height = convertDpToPx(0f)
                profileImageView.requestLayout()
                authorView.requestLayout()
                answerImageView.requestLayout()
            } else {
                // If the answer is not loaded yet, a callback is stored on the question. When it
                // runs, it fills in this holder's views on the UI thread.
                if (question.displayAnswer != null) {
                    setAnswerText(question)
                } else {
                    question.answerCompletion = {
                        activity.runOnUiThread {
                            setAnswerText(question)
                        }
                    }
                }
            }
            // Users cannot report their own questions, so the report button is hidden for them.
            if (question.authorId == Shared.currentUser.id) {
                reportButton.visibility = View.INVISIBLE
            } else {
                reportButton.setOnClickListener {
                    // A new bottom sheet is inflated each time the button is tapped. Its buttons
                    // are nullable lookups, so a layout without them just gives a sheet that does
                    // nothing.
                    val view = inflater.inflate(R.layout.report_bottom_sheet, null)
                    val bottomsheet = BottomSheetDialog(inflater.context)
                    val reportButton: LinearLayout? = view.findViewById(R.id.sheet_report_button)
                    val closeButton: LinearLayout? = view.findViewById(R.id.sheet_close_button)
                    reportButton?.setOnClickListener {
                        bottomsheet.dismiss()
                        // The report dialog opens only if Helper says this post has not been
                        // reported yet. Otherwise tapping only closes the sheet.
                        if (!Helper.isCommunityPostAlreadyReported(question, inflater.context)) {
                            Helper.showReportDialogForCommunityPost(question, inflater.context)
                        }
                    }
                    closeButton?.setOnClickListener {
                        bottomsheet.dismiss()
                    }
                    bottomsheet.setContentView(view)
                    bottomsheet.show()
                    // After show(), the Material container is looked up and its background
                    // cleared, so only the inflated layout's own background shows.
                    val design_bottom_sheet =
                        bottomsheet.findViewById<View>(R.id.design_bottom_sheet) as? FrameLayout
                    design_bottom_sheet?.background = null
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun setAnswerText(question: AQuestion) {
            val answer = question.displayAnswer
            val answerWithImage = answer?.answerText ?: ""

            // The greedy .* matches up to the last "]" on the line. For "Text[HSCOMIMAGE: U]",
            // substring drops the two brackets and replace drops the prefix, which leaves U to
            // load.
            val pattern = Regex("\\[HSCOMIMAGE: https://firebasestorage.*\\]")
            val matches = pattern.find(answerWithImage)
            if (matches != null && matches.value.length > 1) {
                val urlString = matches.value.substring(1, matches.value.length - 1)
                    .replace("HSCOMIMAGE: ", "")
                val context = MeroSathiApplication.getContext()
                // If the application context is null, no image loads, but the area is still opened
                // to 120dp with its grey background.
                if (context != null) {
                    Glide.with(context)
                        .load(urlString)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean,
                            ): Boolean {
                                // Returning false leaves failure handling to Glide's usual
                                // behaviour for the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean,
                            ): Boolean {
                                // The blur is applied only after an image has loaded, and only
                                // while the adult category is selected.
                                if (currentCategoryType != null && currentCategoryType == CategoryType.adult) {
                                    blurLayout.startBlur()
                                    blurLayout.bringToFront()
                                    blurLayout.visibility = View.VISIBLE
                                }
                                return false
                            }
                        })
                        .into(answerImageView)
                }
                var layoutParams: ViewGroup.LayoutParams = answerImageView.layoutParams
                layoutParams.height = convertDpToPx(120f)
                answerImageView.setBackgroundColor(Color.parseColor("#E8E8E8"))
                answerImageView.visibility = View.VISIBLE
            } else {
                answerImageView.setImageDrawable(null)
                var layoutParams: ViewGroup.LayoutParams = answerImageView.layoutParams
                layoutParams.height = convertDpToPx(0f)
                answerImageView.visibility = View.INVISIBLE
            }
            // The image marker is removed from the shown text, and the "(HSCOMIMAGE:Edited)" tag
            // is shown as "(Edited)".
            val replacePattern = pattern.replace(answerWithImage, "")
            var replacedEditedText =
                Regex("\\(HSCOMIMAGE:Edited\\)").replace(replacePattern, "(Edited)")

            answerView.setText(replacedEditedText)
            setTopAnswerAuthorText(question)

            setTopAnswerAuthorImage(question)
            answerImageView.requestLayout()
        }

        /**
         * The image view is opened to 20dp before the null and anonymous checks. Anonymous answers
         * therefore still show the person icon.
         */
        private fun setTopAnswerAuthorImage(question: AQuestion) {
            profileImageView.visibility = View.VISIBLE
            var profileLayoutParams: ViewGroup.LayoutParams = profileImageView.layoutParams
            profileLayoutParams.height = convertDpToPx(20f)
            profileImageView.requestLayout()

            val answer = question.displayAnswer
            if (answer == null) return

            if (answer.anonymous) return
            // The author image comes from the bitmap in memory, then from the URL with Glide. If
            // there is neither, a callback sets the bitmap once the author loads.
            if (answer.author?.profileImage != null) {
                profileImageView.setImageBitmap(answer.author?.profileImage)
            } else {
                //Profile Image not found
                val context = MeroSathiApplication.getContext()
                if (context != null) {
                    if (answer.author?.profileImageUrl != null && answer.author?.profileImageUrl != "") {
                        Glide.with(context).load(answer.author?.profileImageUrl!!)
                            .into(profileImageView)
                    } else {
                        answer.authorImageCompletion = {
                            activity.runOnUiThread {
                                profileImageView.setImageBitmap(answer.author?.profileImage)
                            }
                        }
                    }
                }
                // Tapping the image opens the author's profile.
                profileImageView.setOnClickListener {
                    val author = answer.author
                    if (author != null) {
                        displayAuthorInMatchActivity(author)
                    }
                }
            }
        }

        /**
         * Shows the author line with the answer time. It also shows the edit button, but only when
         * the answer belongs to the current user.
         */
        private fun setTopAnswerAuthorText(question: AQuestion) {

            val answer = question.displayAnswer ?: return

            authorView.visibility = View.VISIBLE
            var authorviewParams: ViewGroup.LayoutParams = authorView.layoutParams
            authorviewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            authorView.requestLayout()

            if ((answer.authorId ?: "") == Shared.currentUser.id) {
                editButton.visibility = View.VISIBLE
                editButton.setOnClickListener {
                    activity.runOnUiThread {
                        // EditReplyActivity reads both the question and its answer from
                        // SharedQuestions, so both are set before it starts.
                        SharedQuestions.editReplyAnswerToQuestion = question
                        SharedQuestions.editReplyAnswer = question.displayAnswer
                        val intent = Intent(activity, EditReplyActivity::class.java)
                        activity.startActivity(intent)
                    }
                }
            } else {
                editButton.visibility = View.INVISIBLE
            }

            // A missing timestamp is passed to Helper as 0.0.
            val answerTime = answer.timeStamp ?: 0.0
            val timeOfAnswer = Helper.changeTimeStampToReadableString(answerTime)
            val profileTime = "\nAnswered: $timeOfAnswer"

            // For anonymous answers, the line shows the poster's nickname, or "Anonymous" if there
            // is none. No profile link is attached.
            if (answer.anonymous) {
                if (answer.posterNickName != null && answer.posterNickName != "")
                    authorView.setText("${answer.posterNickName}${profileTime}")
                else
                    authorView.setText("Anonymous${profileTime}")
                return
            }
            // The author is used only when loaded and when its id matches the answer's authorId.
            // Otherwise, once the author arrives, notifyDataSetChanged rebuilds all the visible
            // rows through getView and binds this one again.
            if (answer.author != null && answer.author?.id == question.displayAnswer?.authorId) {
                authorView.setText(Helper.answerUserDetails(answer.author!!) + profileTime)
                authorView.setOnClickListener {
                    displayAuthorInMatchActivity(answer.author!!)
                }
            } else {
                answer.authorCompletion = {
                    activity.runOnUiThread {
                        this@CommunityAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

        /**
         * MatchProfileActivity reads the user to show from Shared.currentUser.displayUser. The
         * extra tells it the profile was opened from a community answer.
         */
        fun displayAuthorInMatchActivity(author: MSUser) {
            Shared.currentUser.displayUser = author
            val intent = Intent(activity, MatchProfileActivity::class.java)
            intent.putExtra("activityContext", "CommunityDisplayAnswer")
            activity.startActivity(intent)
        }

        /**
         * dp is cut to an Int before scaling by densityDpi / 160. For example, 20f at 420 dpi
         * gives 20 × 2.625 = 52.5, which becomes 52 px, while 0.5f would become 0.
         */
        private fun convertDpToPx(dp: Float): Int {
            val displayMetrics = activity.resources.displayMetrics
            return (dp.toInt() * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
        }

        /**
         * Counts detail-screen opens in private shared preferences, using the same constant as the
         * file name and the key. Nothing is counted while remote config turns interstitial ads
         * off.
         */
        fun updateInterstitialCount() {
            if (!RemoteConfigController.remoteConfig.enableInterstitialAd) return // No need to count
            val context = MeroSathiApplication.getContext()
            val preference =
                context.getSharedPreferences(Constants.HSCommunityInterstitialCount, Context.MODE_PRIVATE)
            // A missing value reads as 0, so the first counted open stores 1. commit writes
            // synchronously on the calling thread.
            var count = preference?.getInt(Constants.HSCommunityInterstitialCount, 0) ?: 0
            count += 1
            val editor = preference?.edit()
            editor?.putInt(Constants.HSCommunityInterstitialCount, count)
            editor?.commit()
        }
    }
}
