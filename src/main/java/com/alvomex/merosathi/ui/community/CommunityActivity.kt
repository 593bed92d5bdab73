/*
 * Shows a list of community questions for one category, with CommunityViewModel owning the list
 * adapter and the data loading. In onCreate, the saved category index is read from shared
 * preferences before the title is set. It can then be changed through a bottom-sheet picker, where
 * adult needs a one-time acknowledgement, and each change is saved back as an index from 0 to 3
 * and starts a fresh load. onStart loads questions every time the screen becomes visible,
 * scrolling to the end of a full page asks for more, and local broadcasts add new questions or
 * redraw rows. A banner loads on create, while onResume runs an interstitial or rewarded ad scheme
 * gated by a remote config flag and a counter kept in shared preferences.
 */
package com.alvomex.merosathi.ui.community

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.model.AdHelper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import unnamed.Constants

class CommunityActivity : AppCompatActivity() {

    /**
     * Created in onCreate; fetchQuestions, fetchFreshQuestions and the broadcast receiver all
     * dereference it, so none of them may run before onCreate.
     */
    private lateinit var communityViewModel: CommunityViewModel

    /**
     * Restored by setCurrentCategory in onCreate; the index mapping used in intForCategory,
     * setCurrentCategory and the picker must follow the order of categoryList.
     */
    var currentCategory: CategoryType = CategoryType.general

    /**
     * Loaded on one onResume and shown on a later one; set back to null when closed so the counter
     * logic can run again.
     */
    private var rewardedAd: RewardedAd? = null
    private var mInterstitialAd: InterstitialAd? = null

    lateinit var addNewQuestionButton: FloatingActionButton
    lateinit var mAdView: AdView

    /**
     * Position here is the index saved to shared preferences and returned by intForCategory, so
     * reordering would change what saved indices mean.
     */
    var categoryList = listOf("General", "Adult", "Confessions", "AMA")


    /**
     * For example, confessions gives 2, matching "Confessions" in categoryList; the result is used
     * as the picker's initial selection and to ignore picking the already-current item.
     */
    fun intForCategory(category: CategoryType): Int  {
        return when(category) {
            CategoryType.general -> 0
            CategoryType.adult -> 1
            CategoryType.confessions -> 2
            CategoryType.AMA -> 3
            else -> 0
        }
    }

    /**
     * Registered in onCreate for both actions and unregistered in onDestroy, so it only runs while
     * the view model exists.
     */
    var questionsUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if(intent?.action == Constants.newQuestionAsked) {
                communityViewModel.updateWithNewQuestion()
            } else if (intent?.action == Constants.newAnswerPosted) {
                // A reply or an edit changed a question already in the list: redraw its rows.
                communityViewModel.communityAdapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setActionBarTitle so the title shows the saved category, and before
        // onStart calls fetchQuestions with it.
        setCurrentCategory()
        setActionBarTitle()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_community)

        // Built before the list is wired, because the list's adapter comes from the view model.
        communityViewModel = CommunityViewModel(this.layoutInflater, this)
        val questionsListView = findViewById<ListView>(R.id.questionsListView)

        questionsListView.adapter = communityViewModel.communityAdapter

        questionsListView.setOnItemClickListener { parent, view, position, id ->

            Log.d("ListView", "lol")
        }

        questionsListView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

            }

            override fun onScroll(
                    view: AbsListView?,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
            ) {

                // Asks for more only when the list already holds at least queryLimit rows and the
                // last row is on screen; with a limit of 20, 20 rows and 8 visible starting at row
                // 12, 12 + 8 = 20 triggers it. onScroll can fire repeatedly while the bottom is
                // visible, so startCollectingMoreData may be called more than once.
                if (totalItemCount >= SharedQuestions.queryLimit && (firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0) {
                    fetchMoreQuestions()
                }
            }
        })

        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)

        mAdView.adListener = object : AdListener() {

            override fun onAdLoaded() {
                // Raises the banner above the list once it has content to show.
                mAdView.bringToFront()
            }

            override fun onAdClosed() {
            }

            override fun onAdFailedToLoad(adError: Int) {
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClicked() {
            }
        }

        //refresh the list when a new question is asked.
        if(MeroSathiApplication.getContext() != null) {
            // A local broadcast with action newQuestionAsked makes the view model add the new
            // question without a full reload; newAnswerPosted redraws the rows.
            LocalBroadcastManager.getInstance(this).registerReceiver(questionsUpdateReceiver, IntentFilter(Constants.newQuestionAsked).apply { addAction(Constants.newAnswerPosted) })
        }

        // Obtain the FirebaseAnalytics instance.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM) {
            // Logged on every creation of this screen.
            param(FirebaseAnalytics.Param.ITEM_NAME, "com_home_visited_a")
        }

        addNewQuestionButton = findViewById(R.id.add_question_button)
        // Keeps the add button drawn above the list.
        addNewQuestionButton.bringToFront()
        addNewQuestionButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                val nextIntent = Intent(this@CommunityActivity, NewQuestionActivity::class.java)
                startActivity(nextIntent)
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // Reapplied on each start because the flags can be cleared while the screen is away; the
        // sticky mode lets a swipe show the navigation bar only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Reloads the current category every time the screen becomes visible, including on return
        // from NewQuestionActivity.
        fetchQuestions()

    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onDestroy() {
        // Unregistered before super so no broadcast reaches the view model after the activity is
        // gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(questionsUpdateReceiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onStart, so ad checks happen on every return to the screen.
        showInterstitialAdIfApplicable()
    }


    /**
     * Order of checks: if the remote flag is off, nothing happens; a pending interstitial is shown
     * if loaded, otherwise a loaded rewarded ad is shown; with neither, the stored counter decides
     * whether to preload one. A counter of 8 loads a rewarded ad and resets to 0, 4 or 12 loads an
     * interstitial without a reset, and 0 or 5 does nothing. An ad loaded here is only shown on a
     * later onResume.
     */
    fun showInterstitialAdIfApplicable() {

        //have to check for ads later only if remote config is on.
        if (!RemoteConfigController.remoteConfig.enableInterstitialAd) {
            return
        }

        //priority for interstitial ads
        if (mInterstitialAd != null) {
            // If the interstitial is still loading, the method returns anyway, so the rewarded and
            // counter paths wait until it is shown and cleared.
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd?.adListener = object : AdListener() {
                    override fun onAdClosed() {
                        // Clearing it lets a later resume reach the rewarded and counter checks
                        // again.
                        mInterstitialAd = null
                    }
                }
                mInterstitialAd!!.show()
            }
            return
        } else if (rewardedAd?.isLoaded == true) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                }

                override fun onRewardedAdClosed() {
                    // Ad closed.
                    rewardedAd = null
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                    // User earned reward.
                }
            }
            rewardedAd?.show(this, adCallback)
            return
        }

        //here, have to check for count to display ads.
        val sharedPref = MeroSathiApplication.getContext().getSharedPreferences(
                Constants.HSCommunityInterstitialCount,
                Context.MODE_PRIVATE
        )

        // The preference file and the key share the same name.
        val interstitialViewCounter = sharedPref?.getInt(Constants.HSCommunityInterstitialCount, 0)
        // Zero also covers a counter that was never stored, since 0 is the default.
        if(interstitialViewCounter == 0) {
            return
        }

        // Multiples of 8 are checked first because they are also multiples of 4; 16 goes to the
        // rewarded path, 12 to the interstitial one.
        if (interstitialViewCounter?.rem(8) == 0) {
            //show rewarded video
            //just create and return because we can't show the ad since it is not loaded.
            rewardedAd = AdHelper.createAndLoadRewardedAd(this)

            // Only this path resets the counter; the interstitial path leaves it unchanged.
            with (sharedPref?.edit()) {
                this?.putInt(Constants.HSCommunityInterstitialCount, 0)
                this?.commit()
            }

        } else if (interstitialViewCounter?.rem(4) == 0) {
            //load interstitial
            MobileAds.initialize(this, AdHelper.appId)
            val adUnitId = AdHelper.interstitialAdUnitId

            mInterstitialAd = InterstitialAd(this).apply {
                this.adUnitId = adUnitId
            }
            mInterstitialAd?.loadAd(AdRequest.Builder().build())

        }
    }
    
    fun fetchQuestions() {
        communityViewModel.startCollectingData(currentCategory)
    }

    fun fetchMoreQuestions() {
        communityViewModel.startCollectingMoreData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.categories_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items return false, leaving them to the framework; this is how the up arrow
        // reaches onSupportNavigateUp.
        if (item.itemId != R.id.choose_categories) {
            return false
        }

        runOnUiThread {
            MaterialDialog(this, BottomSheet(LayoutMode.WRAP_CONTENT)).show {

                cornerRadius(16f)
                title(text = "Choose Category.")

                listItemsSingleChoice(items = categoryList, initialSelection = intForCategory(currentCategory)) { dialog, index, text ->

                    if (index == intForCategory(currentCategory)) {
                        return@listItemsSingleChoice
                    }
                    when (index) {
                        0 -> {
                            //general
                            currentCategory = CategoryType.general
                        }
                        // Adult does not change the category here; showAdultWarning does that only
                        // after acknowledgement, so choosing Later keeps the old category.
                        1 -> {
                            //adult
                            showAdultWarning(index)
                            return@listItemsSingleChoice
                        }
                        2 -> {
                            currentCategory = CategoryType.confessions
                        }
                        3 -> {
                            currentCategory = CategoryType.AMA
                        }
                        else -> {
                            currentCategory = CategoryType.general
                        }
                    }

                    // The dialog position is saved directly, which matches the index mapping read
                    // back by setCurrentCategory.
                    setCurrentCategoryToSharedPref(index)
                    setActionBarTitle()
                    fetchFreshQuestions()
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The preference file and the key share the same name; the value is read by setCurrentCategory
     * on the next creation.
     */
    fun setCurrentCategoryToSharedPref(index: Int) {
        val sharedPref = getSharedPreferences(
                Constants.HSCurrentCommunityCategoryDefault, Context.MODE_PRIVATE
        )

        with(sharedPref.edit()) {
            putInt(Constants.HSCurrentCommunityCategoryDefault, index)
            commit()
        }
    }


    fun showAdultWarning(index: Int) {
        val adultDefaultsPref = getSharedPreferences(
                Constants.HSDidAcknowledgeAdultDefault,
                Context.MODE_PRIVATE
        )

        // Defaults to false, so the first adult selection always shows the warning dialog.
        val didAcceptAdultWarning = adultDefaultsPref?.getBoolean(Constants.HSDidAcknowledgeAdultDefault, false)!!

        //if default set, proceed as usual
        if (didAcceptAdultWarning) {
            currentCategory = CategoryType.adult
            setCurrentCategoryToSharedPref(index)
            setActionBarTitle()
            fetchFreshQuestions()
            return
        }

        MaterialDialog(this).show {
            cornerRadius(16f)

            icon(R.drawable.ic_warning)
            title(text = "Adult Content")
            message(text = "It may contain adult and NSFW content. If adult content offends you, this category is not advised for you.")
            // Later leaves the category, the title and both preferences unchanged.
            negativeButton(
                    text = HtmlCompat.fromHtml(
                            "<font color='#B7391F'> Later </font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            ) {
                //do nothing if later
            }
            positiveButton(
                    text = HtmlCompat.fromHtml(
                            "<font color='#44D81B'> Don't Care </font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
            ) {
                //show fresh list
                //set default
                with(adultDefaultsPref.edit()) {
                    putBoolean(Constants.HSDidAcknowledgeAdultDefault, true)
                    commit()
                }

                currentCategory = CategoryType.adult
                setCurrentCategoryToSharedPref(index)
                setActionBarTitle()
                fetchFreshQuestions()
            }
        }
    }


    /**
     * A missing index defaults to -1, and that or any unknown value falls back to general; a
     * stored 2 gives confessions.
     */
    fun setCurrentCategory() {
        val sharedPref = getSharedPreferences(
                Constants.HSCurrentCommunityCategoryDefault,
                Context.MODE_PRIVATE
        )
        val currentCategoryIndex =
                sharedPref?.getInt(Constants.HSCurrentCommunityCategoryDefault, -1)

        when (currentCategoryIndex) {
            1 -> {
                //adult
                currentCategory = CategoryType.adult
            }
            2 -> {
                currentCategory = CategoryType.confessions
            }
            3 -> {
                //AMA
                currentCategory = CategoryType.AMA
            }

            else -> {
                //general
                currentCategory = CategoryType.general
            }
        }
    }

    /**
     * runOnUiThread runs the block at once on the main thread and posts it otherwise; any category
     * not matched explicitly gets the General title.
     */
    fun setActionBarTitle() {
        runOnUiThread {
            when (currentCategory) {
                CategoryType.adult -> {
                    supportActionBar?.title = "Community - Adult"
                }
                CategoryType.AMA -> {
                    supportActionBar?.title = "Community - AMA"
                }
                CategoryType.confessions -> {
                    supportActionBar?.title = "Community - Confession"
                }
                else -> {
                    supportActionBar?.title = "Community - General"
                }
            }
        }
    }

    /**
     * If canFetchNewData returns false, nothing is loaded, even though the category, title and
     * saved index have already changed. Otherwise resetData runs before startCollectingData for
     * the new category.
     */
    fun fetchFreshQuestions() {

        //update ui
        if(communityViewModel.canFetchNewData(currentCategory)) {
            communityViewModel.resetData()
            communityViewModel.startCollectingData(currentCategory)
        }
    }
}
