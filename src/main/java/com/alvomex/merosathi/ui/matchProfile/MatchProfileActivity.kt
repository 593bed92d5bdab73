/*
 * Shows another user's profile. onCreate reads the intent extras, picks that user from the
 * per-screen lists and fields in Shared.currentUser according to the activityContext string, then
 * gives the user to MatchViewModel, which fills the list and the header image. The info button
 * opens a bottom sheet for reporting or blocking. Tapping a list image opens a full-screen viewer.
 * messageClicked counts taps in AdHelper.rewardAdCount and starts loading an interstitial, which
 * showInterstitialAdIfApplicable shows from onResume once it has loaded; past a count of 2 with a
 * rewarded ad ready, a rewarded-ad broadcast is sent instead.
 */
package com.alvomex.merosathi.ui.matchProfile

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader

import unnamed.Constants

class MatchProfileActivity : AppCompatActivity(), RecyclerViewClickListener, MatchProfileMessageInterface {
    private lateinit var matchViewModel: MatchViewModel

    /**
     * Stays null when the lookup finds nobody; onCreate then skips the view model, profile image
     * and info button setup, leaving only the cancel button working.
     */
    var userToLook: MSUser? = null
    lateinit var imageview: ImageView
    var currentUserId: String? = null
    var mInterstitialAd: InterstitialAd? = null
    lateinit var infoButton: FloatingActionButton
    var cancelButton: FloatingActionButton? = null
    var reportView: LinearLayout? = null
    var closeView: LinearLayout? = null
    var blockView: LinearLayout? = null
    var reportTextView: TextView? = null
    var blockTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        supportActionBar?.setShowHideAnimationEnabled(false)

        setContentView(R.layout.match_profile)

        //receive intent from previous activity
        val extras = intent.extras
        // Read before the lookup below, because the "Love" and "Favorite" branches match users by
        // this id.
        currentUserId = extras?.getString("currentUserId")
        // Bundle.getInt returns 0 for a missing key, so a screen that sends no index still gets
        // index 0: for "Home" that picks the first fetched user.
        getUserToLookFromActivityContext(extras?.getInt("currentUserIndex"), extras?.getString("activityContext"))

        imageview = findViewById(R.id.profileImageView)
        cancelButton = findViewById<FloatingActionButton>(R.id.cancel_edit_button)
        cancelButton?.setOnClickListener {
            this.finish()
        }

        val listview = findViewById<ListView>(R.id.listView)

        if (userToLook != null) {
            // The activity is passed as both the click listener and the message interface, whose
            // callbacks recyclerViewListClicked and messageClicked are implemented below.
            matchViewModel = MatchViewModel(this, this.window.decorView, this.layoutInflater, container = findViewById(R.id.container), userToLook = userToLook!!, recyclerViewClickListener = this, matchProfileMessageInterface = this)
            listview.adapter = matchViewModel.matchAdapter
            matchViewModel.getDataAndSetUpView(imageview)

            //get user profile Image
            setProfileImageForUser(userToLook!!)

            infoButton = findViewById(R.id.info_button)
            infoButton.setOnClickListener {
                val view = layoutInflater.inflate(R.layout.block_report_bottom_sheet, null)
                val dialog = BottomSheetDialog(this)

                reportView = view.findViewById(R.id.sheet_report_button)
                blockView = view.findViewById(R.id.sheet_block_button)
                reportTextView = view.findViewById(R.id.sheet_report_textview)
                blockTextView = view.findViewById(R.id.sheet_block_textview)

                reportTextView?.text = "Report User"
                blockTextView?.text = "Block User"
                // Read once per sheet opening: the same value sets the label and, negated, the
                // direction of the block call, so a blocked user sees "Un-Block User" and the
                // dialog gets false.
                val wasUserBlockedWith = Shared.currentUser.wasUserBlockedWith(userToLook!!.id)
                if (wasUserBlockedWith) {
                    blockTextView?.text = "Un-Block User"
                }
                closeView = view.findViewById(R.id.sheet_close_button)
                reportView?.setOnClickListener {
                    runOnUiThread {
                        dialog.dismiss()
                        // The report dialog is skipped when this user was already reported, so the
                        // tap only closes the sheet.
                        if (!Helper.isUserAlreadyReported(userToLook!!, this)) {
                            Helper.showReportDialogForUser(userToLook!!, this)
                        }
                    }
                }
                blockView?.setOnClickListener {
                    dialog.dismiss()
                    // The dialog's outcome is written back to userToLook.wasBlocked on the UI
                    // thread; the next sheet opening reads its label from Shared.currentUser
                    // instead.
                    Helper.showBlockDialogForUser(userToLook!!, this, !wasUserBlockedWith,
                            onCompletion = {
                                runOnUiThread {
                                    userToLook?.wasBlocked = it
                                }
                            })
                }
                closeView?.setOnClickListener {
                    runOnUiThread {
                        dialog.dismiss()
                    }
                }
                runOnUiThread {
                    dialog.setContentView(view)
                    dialog.show()
                }
                // Looked up after show so the Material sheet container exists; clearing its
                // background leaves only the inflated layout's own background visible.
                val bottomSheet = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                bottomSheet?.setBackground(null)
            }
        }
    }

    /**
     * Chooses in order: empty URL gives a gradient, a cached bitmap is shown directly, otherwise
     * Glide loads the URL, first displaying a thumbnail at 25% of the full size.
     */
    fun setProfileImageForUser(userToLook: MSUser) {
        if (userToLook.profileImageUrl == "") {
            runOnUiThread {
                setGradientForCurrentUser(userToLook)
            }
        } else if (userToLook.profileImage != null) {
            runOnUiThread {
                imageview.setImageBitmap(userToLook.profileImage)
            }
        } else if (userToLook.profileImageUrl != "") {

            val requestBuilder = Glide.with(this)
                    .load(userToLook.profileImageUrl)

            requestBuilder
                    .thumbnail(0.25f)
                    .into(imageview)
        }
    }

    fun setGradientForCurrentUser(userToLook: MSUser) {
        // Colors are made once and stored on the user, so reopening the same profile shows the
        // same gradient; each channel is drawn from 0 to 255 inclusive, e.g. rgb(12, 200, 87) over
        // rgb(240, 3, 150).
        var userColorArray = userToLook.colorIntarray
        if (userColorArray == null) {
            userColorArray = intArrayOf(
                    Color.rgb((0..255).random(), (0..255).random(), (0..255).random()),
                    Color.rgb((0..255).random(), (0..255).random(), (0..255).random())
            )
            userToLook.colorIntarray = userColorArray
        }
        val drawableGradient: Drawable = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, userToLook.colorIntarray)
        imageview.setImageDrawable(drawableGradient)


    }

    /**
     * Both arguments must be non-null even for contexts that ignore the index; only "Chat" and
     * "Home" use it, "Love" and "Favorite" match on currentUserId, and an unknown context leaves
     * userToLook null.
     */
    fun getUserToLookFromActivityContext(userToLookIndex: Int?, activityContext: String?) {
        if (activityContext != null && userToLookIndex != null) {
            when (activityContext) {
                "CommunityDisplayAnswer" -> {
                    userToLook = Shared.currentUser.displayUser
                }
                "Chat" -> {
                    // An index outside the list (-1 from indexOf, or past the end) leaves
                    // userToLook null instead of throwing.
                    if (userToLookIndex >= 0 && userToLookIndex < Shared.currentUser.chatMSUsersList.size)
                        userToLook = Shared.currentUser.chatMSUsersList[userToLookIndex]
                }
                "Feed" -> {
                    userToLook = Shared.currentUser.displayUser
                }
                "Home" -> {
                    if (userToLookIndex >= 0 && userToLookIndex < Shared.currentUser.homeFetchedUsers.size)
                        userToLook = Shared.currentUser.homeFetchedUsers[userToLookIndex]
                }
                "Love" -> {
                    if (currentUserId != null) {
                        // Every entry is scanned, so with duplicate ids the last match wins.
                        Shared.currentUser.lovedMeMSUsersList.forEachIndexed { _, msUser ->
                            if (msUser.id == currentUserId)
                                userToLook = msUser
                        }
                    }
                }
                "Main" -> {
                    userToLook = Shared.currentUser.notifUser
                }
                "Notif" -> {
                    userToLook = Shared.currentUser.notifUser
                }
                "Favorite" -> {
                    if (currentUserId != null) {
                        Shared.currentUser.favoritedMSUsersList.forEachIndexed { _, msUser ->
                            if (msUser.id == currentUserId)
                                userToLook = msUser
                        }
                    }
                }
            }
        }
    }

    override fun recyclerViewListClicked(v: View, position: Int) {
        Log.d("Item", "Got something back")
        // Example: with 3 image URLs, positions 0 to 2 open the viewer and position 3 or -1
        // returns here.
        val imageCount = userToLook?.imageUrls?.size ?: 0
        if (imageCount == 0) {
            return
        }
        if (position < 0 || position >= imageCount) {
            return
        }

        val fullScreenbitmapCurrentImageView = v as? ImageView

        // The viewer pages through all of the user's image URLs, starting at the tapped position,
        // loading each through Glide on demand.
        StfalconImageViewer.Builder<String?>(this, userToLook?.imageUrls,
                object : ImageLoader<String?> {
                    override fun loadImage(view: ImageView?, s: String?) {
                        Glide.with(this@MatchProfileActivity).load(s).into(view!!)
                    }
                })
                .withHiddenStatusBar(false)
                .allowSwipeToDismiss(true)
                .withStartPosition(position)
                .show(true)
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart so the navigation bar is hidden again each time the activity becomes
        // visible, since the system can restore it while the activity is away.
        this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    override fun onStop() {
        super.onStop()
        // The "Main", "Notif", "Feed" and "CommunityDisplayAnswer" lookups read these shared
        // fields, so they are cleared only when the profile closes: an activity recreated after a
        // rotation finds the same user again.
        if (isFinishing) {
            Shared.currentUser.notifUser = null
            Shared.currentUser.displayUser = null
        }
    }

    override fun onResume() {
        super.onResume()
        showInterstitialAdIfApplicable()
    }

    /**
     * Example: count 2 is not above 2, so it becomes 3 and an interstitial loads; on the next tap,
     * count 3 with a rewarded ad ready returns early. With no rewarded ad ready the count keeps
     * rising and every tap loads an interstitial.
     */
    override fun messageClicked() {

        if (AdHelper.rewardAdCount > 2 && AdHelper.isRewardedAdReady) {
            //dont show interstitial ad
            mInterstitialAd = null
            return
        } else {
            AdHelper.rewardAdCount++
        }

        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, AdHelper.appId)

        val adUnitId = AdHelper.interstitialAdUnitId
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd!!.adUnitId = adUnitId
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        //cant show right away cause its loading so show when the activity appears
    }

    fun showInterstitialAdIfApplicable() {
        // Same test as messageClicked: when it holds, a local broadcast asks for the rewarded ad
        // and any pending interstitial is dropped.
        if (AdHelper.rewardAdCount > 2 && AdHelper.isRewardedAdReady) {

            val broadCastIntent = Intent(Constants.shouldLoadRewardedAd)
            val localBroadcastManager = LocalBroadcastManager.getInstance(MeroSathiApplication.context)
            localBroadcastManager.sendBroadcast(broadCastIntent)

            //dont show interstitial ad
            mInterstitialAd = null
        } else {
            // An ad still loading is not shown now; it waits for the next onResume, and a new
            // messageClicked replaces it.
            if (mInterstitialAd?.isLoaded == true) {
                mInterstitialAd?.show()
            }
        }
    }
}
