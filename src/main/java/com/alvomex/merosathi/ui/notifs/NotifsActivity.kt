/*
 * Shows the current user's notifications in a list whose adapter comes from NotifsViewModel, with
 * rows indexed against SharedNotifsUsers.notifsList. The first page loads in onStart, and further
 * pages load when the list is scrolled to its end. A tap marks the entry read in Firestore and in
 * the shared list, then fetches the linked question, feed or user and opens the matching screen. A
 * local broadcast receiver passes new-notification events to the view model from onCreate until
 * onDestroy.
 */
package com.alvomex.merosathi.ui.notifs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.FireBaseHelper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.community.SharedQuestions
import com.alvomex.merosathi.ui.community.detailAnswers.DetailAnswerActivity
import com.alvomex.merosathi.ui.feed.FeedDetailActivity
import com.alvomex.merosathi.ui.feed.SharedFeed
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.firestore.FirebaseFirestore

import unnamed.Constants

class NotifsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate, before the adapter is read from it and before the receiver can call
     * it.
     */
    lateinit var notifsViewModel: NotifsViewModel
    /**
     * Shown while a question, feed or user lookup runs and hidden in that lookup's callback.
     */
    var progressBar: ProgressBar? = null
    var sprite: Circle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Notifs"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_notifs)
        notifsViewModel = NotifsViewModel(layoutInflater, this)
        val listView = findViewById<ListView>(R.id.notifsListView)
        listView.adapter = notifsViewModel.notifAdapter
        // The tapped position is used as an index into SharedNotifsUsers.notifsList, so the
        // adapter rows are taken to be in that list's order. The read update runs before
        // navigation.
        listView.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long){
                view?.setBackgroundColor(Color.TRANSPARENT)
                updateNotifAsRead(position)
                goToRespectiveScreen(position)
            }
        }

        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView, newState: Int) {}
            override fun onScroll(
                absListView: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
                // With 20 rows where rows 12 to 19 are visible, 12 + 8 == 20, so the next batch is
                // requested. The zero check skips the empty list before the first load. This check
                // runs on every scroll callback while the last row is visible, so the request can
                // repeat.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    fetchMoreNotifs()
                }
            }
        })


        MobileAds.initialize(this) {}
        // mAdView must be assigned here, before loadAd and setAdListener use it.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // Brings the loaded banner above the other views so the list does not cover it.
                mAdView.bringToFront()

            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {

            }

            override fun onAdClicked() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }
        })


        // While registered (until onDestroy), each new-notification broadcast updates the list
        // through the view model.
        LocalBroadcastManager.getInstance(this).registerReceiver(newNotifReceiver, IntentFilter(
            Constants.didReceiveNewNotifUpdate))

        progressBar = findViewById(R.id.progressBar)
        sprite = Circle()
        // The Circle sprite becomes the spinner that the lookups show and hide.
        progressBar?.indeterminateDrawable = sprite
    }

    override fun onStart() {
        super.onStart()
        var decor: View = window.decorView
        // Applied on every start, so the navigation bar is hidden again each time the screen comes
        // back.
        decor.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Loading in onStart rather than onCreate reloads the list each time the user returns from
        // a detail screen.
        fetchNotifs()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        // Matches the registration in onCreate, so the receiver stops calling the view model once
        // the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newNotifReceiver)
        super.onDestroy()
    }

    var newNotifReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Constants.didReceiveNewNotifUpdate) {
                notifsViewModel.updateWithNewNotif()
            }
        }
    }

    fun fetchNotifs() {
        notifsViewModel.gatherNotifsList()
    }

    fun fetchMoreNotifs() {
        notifsViewModel.fetchNextBatchNotifs()
    }

    /**
     * Does nothing for an out-of-range position, when there is no user id, or when the entry is
     * already read. Otherwise it writes "r" = true to notifs/{userId}/notifs/{notifId}, the same
     * key Notifs reads into read.
     */
    fun updateNotifAsRead(position: Int) {
        if (position >= 0 && position < SharedNotifsUsers.notifsList.size) {
            var notif = SharedNotifsUsers.notifsList.get(position)
            //update the notif as read
            val currentUserId = Shared.currentUser.id
            if (!currentUserId.isEmpty()) {
                if (!notif.read) {
                    var notifId = notif.notifsId
                    val dbFireStore = FirebaseFirestore.getInstance()
                    dbFireStore.collection("notifs").document(currentUserId).collection("notifs").document(notifId).update("r", true)

                    //also update in the shared
                    SharedNotifsUsers.notifsList.get(position).read = true
                }
            }
        }
    }

    /**
     * Opens the screen for the tapped notification's type. Reply opens a question, fire and the
     * rose types open a feed, and love opens the sender's profile. Each branch shows the progress
     * bar, loads its target asynchronously, and opens the screen or shows a toast in the callback.
     */
    fun goToRespectiveScreen(position: Int) {
        if (position >= 0 && position < SharedNotifsUsers.notifsList.size) {
            var notif = SharedNotifsUsers.notifsList.get(position)
            var notifsType = notif.notifsType
            when(notifsType) {
                //view the notification selected
                NotifType.reply -> {
                    //get the question and send it to DetailAnswer Page
                    val qid = notif.questionId
                    // A reply without a question id does nothing.
                    if (qid.isEmpty()) {
                        return
                    }
                    progressBar?.visibility = View.VISIBLE

                    SharedQuestions.loadQuestionWith(qid, notif.category) { question ->
                        if (question != null) {
                            // The loaded question is handed over through SharedQuestions rather
                            // than the intent, so it must be set before the activity starts.
                            SharedQuestions.detailAnswerQuestion = question
                            val intent = Intent(this, DetailAnswerActivity::class.java)
                            startActivity(intent)
                        } else {
                            Toast.makeText(this, "Question not found.", Toast.LENGTH_SHORT).show()
                        }

                        progressBar?.visibility = View.INVISIBLE
                    }
                }
                //view the notification selected
                NotifType.fire, NotifType.whiteRose, NotifType.redRose, NotifType.pinkRose, NotifType.yellowRose -> {
                    //get the feed and send it to the FeedDetail Page
                    if (notif.byMsUserId.isEmpty()) {
                        return
                    }

                    progressBar?.visibility = View.VISIBLE

                    // The notif and the feed are stored in the shared objects only on success, and
                    // FeedDetailActivity reads them from there.
                    SharedFeed.getFeedWithId(notif.feedId) { feed ->
                        if (feed != null) {
                            SharedNotifsUsers.currentSelectedNotif = notif
                            SharedFeed.notifFeed = feed
                            val intent = Intent(this, FeedDetailActivity::class.java)
                            startActivity(intent)
                        } else {
                            Toast.makeText(this, "Feed not found.", Toast.LENGTH_SHORT).show()
                        }

                        progressBar?.visibility = View.INVISIBLE
                    }
                }

                NotifType.love -> {
                    //get the user and send it to the MatchProfile Page
                    if (notif.byMsUserId.isEmpty()) {
                        return
                    }

                    progressBar?.visibility = View.VISIBLE

                    FireBaseHelper.getUserFromFirebaseWithId(notif.byMsUserId) { user ->
                        if (user != null) {
                            // The profile reaches MatchProfileActivity through Shared.currentUser,
                            // and the "Notif" extra identifies which screen opened it.
                            Shared.currentUser.notifUser = user
                            val intent = Intent(this, MatchProfileActivity::class.java)
                            intent.putExtra("activityContext", "Notif")
                            startActivity(intent)
                        } else {
                            Toast.makeText(this,"User not found.", Toast.LENGTH_SHORT).show()
                        }

                        progressBar?.visibility = View.INVISIBLE
                    }

                }

                else -> {
                    // Other types, such as none and feedComment, get only the read update.
                    System.out.print("")
                }

            }
        }
    }

    /**
     * Assigned in onCreate before any ad call; reading it earlier would throw.
     */
    lateinit var mAdView: AdView
}
