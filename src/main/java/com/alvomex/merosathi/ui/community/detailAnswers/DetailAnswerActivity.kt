/*
 * Shows the answers to the question held in SharedQuestions.detailAnswerQuestion. When that
 * question is present, onCreate builds a DetailAnswerViewModel whose adapter backs the answers
 * list. It then loads the first page, asks for another page whenever the last row scrolls into
 * view, and listens for a local broadcast that redraws the list. It also loads a banner ad, shows
 * the current user's profile image and opens ReplyActivity through an "Add your comment" entry.
 * Both the up button and back clear the shared question before finishing.
 */
package com.alvomex.merosathi.ui.community.detailAnswers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.community.AQuestion
import com.alvomex.merosathi.ui.community.ReplyActivity
import com.alvomex.merosathi.ui.community.SharedQuestions
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import unnamed.Constants

class DetailAnswerActivity : AppCompatActivity() {
    /**
     * Copied from SharedQuestions in onCreate. When it is null, the list, paging and answer
     * receiver are never set up.
     */
    private var questionToLook : AQuestion? = null

    /**
     * Assigned only when a question exists. fetchAnswers, loadMoreAnswers and the receiver read
     * it, so none of them may run before that assignment.
     */
    private lateinit var detailAnswerViewModel : DetailAnswerViewModel

    lateinit var mAdView : AdView
    private lateinit var profileImageView : ImageView
    private lateinit var newCommentTextView : TextView

    // Registered in onCreate when there is a question, released in onDestroy.
    private val answerPostedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only redraws the rows the adapter already holds; no answers are fetched here.
            detailAnswerViewModel.detailAnswerAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = "Answers"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_detail_answer)

        questionToLook = SharedQuestions.detailAnswerQuestion

        // The local val lets Kotlin smart-cast to non-null, which the mutable property would not
        // allow.
        val currentQuestion = questionToLook

        if (currentQuestion != null) {
            detailAnswerViewModel =  DetailAnswerViewModel(
                this.layoutInflater,
                this,
                currentQuestion)
            val answersListView = findViewById<ListView>(R.id.answersListView)
            answersListView.adapter = detailAnswerViewModel.detailAnswerAdapter
            answersListView.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                }

                override fun onScroll(view: AbsListView, firstVisibleItemPos : Int, visibleItemCount : Int, totalItemCount : Int) {
                    // True when the last row is visible, e.g. first visible 10 plus 5 visible
                    // equals total 15. The zero check stops a load on the empty list before the
                    // first page arrives. onScroll fires repeatedly, and the view model's
                    // isLoading flag drops calls while a load is running.
                    if (firstVisibleItemPos + visibleItemCount == totalItemCount
                        && totalItemCount != 0) {
                        loadMoreAnswers()
                    }
                }
            })
            // Load first page of answers
            fetchAnswers()
            // A reply posted from here is prepended to the question's answers: redraw them.
            LocalBroadcastManager.getInstance(this).registerReceiver(answerPostedReceiver, IntentFilter(Constants.newAnswerPosted))
        }

        MobileAds.initialize(this) {}

        // Banner ad
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Raises the banner above overlapping sibling views once it has content to show.
                mAdView.bringToFront()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {}

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {
            }
        }


        // Profile image of the current user
        profileImageView = findViewById(R.id.profile_imageview)

        // Load the current user's profile image if there is one
        if (Shared.currentUser.profileImageUrl.isNotEmpty()) {
            // Glide fetches the image asynchronously and sets it on the view when it arrives.
            val imgRef = Glide.with(this)
                .load(Shared.currentUser.profileImageUrl)
            imgRef.into(profileImageView)
        }

        // Click listener
        newCommentTextView = findViewById(R.id.new_answer_textview)
        newCommentTextView.setText("Add your comment")
        newCommentTextView.setOnClickListener {
            // Hands the question to the next screen through the shared holder instead of intent
            // extras.
            SharedQuestions.replyQuestion = questionToLook
            val nextIntent = Intent(this, ReplyActivity::class.java)
            startActivity(nextIntent)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    fun fetchAnswers(){
        // Ignored while any load from the view model is still running.
        detailAnswerViewModel.collectAnswers()
    }

    fun loadMoreAnswers(){
        detailAnswerViewModel.collectMoreAnswers()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Clears the shared slot so it no longer points at this question once the screen closes.
        SharedQuestions.detailAnswerQuestion = null
        finish()
        return true
    }

    override fun onBackPressed() {
        SharedQuestions.detailAnswerQuestion = null
        finish()
    }

    override fun onDestroy() {
        // Unregisters before the superclass teardown so no broadcast reaches the adapter after
        // destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerPostedReceiver)
        super.onDestroy()
    }
}
