/*
 * Runs the home screen: a two-column grid of other users read from Firestore, with buttons for
 * community, feed, notifications and filters, plus banner, interstitial and rewarded ads, a zodiac
 * button, a snowfall overlay and first-run onboarding. On start it checks sign-in, loads the
 * signed-in profile into Shared.currentUser if it is missing, and then fetchUsers builds a query
 * through QueryHelper. Paging goes through loadMore, which loadMoreThrottling debounces. When the
 * location filter applies, both paths hand off to GeoFirestoreQueryManager instead.
 * Shared.currentUser.homeFetchedUsers holds the fetched list, and isLoading keeps only one main
 * query running at a time. Broadcasts are handled by HomeBroadcastReceiver, and results arrive
 * through listener classes that receive this fragment.
 */
package com.alvomex.merosathi.ui.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.MainActivity
import com.alvomex.merosathi.R
import com.alvomex.merosathi.Service.LocationService
import com.alvomex.merosathi.Service.OnBoardingHelper
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.FireBaseHelper
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.QueryHelper
import com.alvomex.merosathi.model.SexFilterType
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.model.Zodiac
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.community.CommunityActivity
import com.alvomex.merosathi.ui.feed.FeedActivity
import com.alvomex.merosathi.ui.filters.FilterStatus
import com.alvomex.merosathi.ui.filters.FiltersActivity
import com.alvomex.merosathi.ui.filters.GeoFirestoreQueryManager
import com.alvomex.merosathi.ui.loginRegister.LoginActivity
import com.alvomex.merosathi.ui.matchProfile.MatchProfileActivity
import com.alvomex.merosathi.ui.notifs.NotifsActivity
import com.alvomex.merosathi.ui.notifs.SharedNotifsUsers
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.FirebaseInstanceId
import com.jetradarmobile.snowfall.SnowfallView

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import unnamed.Constants

/**
 * Grid taps come back through recyclerViewListClicked, because the adapter is given this fragment
 * as its click listener.
 */
class HomeFragment : Fragment() , RecyclerViewClickListener{
    private var recyclerView : RecyclerView? = null
    private var homeViewModel: HomeViewModel? = null
    private var imageIcon: ImageView? = null
    private var isMatchActivityShowing = false
    private var rewardedAd : RewardedAd? = null
    lateinit var snowfallView : SnowfallView
    /**
     * gatherFemaleMsUsers reassigns this to the "users" collection on every call.
     */
    var databaseRef : CollectionReference? = null
    var sprite : Circle? = null
    var progressBar: ProgressBar? = null
    lateinit var auth: FirebaseAuth
    lateinit var inflater: LayoutInflater
    lateinit var mAdView : AdView
    /**
     * This is created in onCreateView, so notifyDataSetChanged calls in fetchUsers,
     * checkIfUserIsLoggedIn and fetchUserDetails depend on onCreateView having run first.
     */
    lateinit var homeUserAdapter:HomeUserGridAdapter
    var firestoreRecyclerOptions: FirestoreRecyclerOptions<MSUser>? = null
    var mInterstitialAd : InterstitialAd? = null
    var feedButton :ImageButton? = null
    lateinit var communityRedIndicator  :TextView
    var communityButton :ImageButton? = null
    var notifButton :ImageButton? = null
    lateinit var notifRedIndicator  :TextView
    var filterButton :ImageButton? = null
    lateinit var  feedRedIndicator : TextView
    var zodiacImageButton : ImageButton? = null
    /**
     * onCreateView gives this service's locationManager to MainActivity.
     */
    val locationService = LocationService()
    var zodiacInterstitialAd: InterstitialAd? = null
    /**
     * This stays null until the first location search. Before that, loadMore's loadMoreUsers call
     * and clearLocationSearchQuery both do nothing.
     */
    var geoQueryManager :GeoFirestoreQueryManager? = null
    var homeQueryLimit : Long = 15
    /**
     * This is the page size of the female-only query that gatherFemaleMsUsers runs alongside the
     * main query when the sex filter is AllTypes.
     */
    var femaleQueryLimit : Long = 7
    /**
     * This and contextName are copied from MainActivity when the view is created.
     * handleNotifClickOpen uses them once and then nulls both copies.
     */
    var senderId: String? = null
    var contextName : String? = null


    /**
     * loadMore requests an interstitial once the fetched list is larger than this. Each loaded
     * zodiac interstitial raises it by 50: starting at 50, the first request comes at 51 users,
     * and after a load the next comes at 101.
     */
    var numberToShowInterstitialAd : Int = 50
    /**
     * This is set before a main query starts and cleared in its success or failure callback, or at
     * once when there is no query. fetchUsers and loadMore return early while it is set.
     */
    var isLoading : Boolean = false
    /**
     * This makes setUpGridLayout run once per fragment instance. Without it, each onStart would
     * add another item decoration and another scroll listener.
     */
    var didLayout : Boolean = false
    var isAnimatingNav  = false
    var isFetchingUserDetails : Boolean = false;
    /**
     * fetchUsers resets this to 0 whenever the list is rebuilt from scratch.
     */
    var positionStart: Int = 0
    var lastItem: Int = 0
    var firstItem: Int = 0
    var recyclerViewOffset:Float = 0f
    /**
     * This is the pending task from loadMoreThrottling. It is null when no debounced loadMore is
     * waiting.
     */
    var kapilTimer: TimerTask? = null
    /**
     * This is set only when onBoardingWith actually shows onboarding. While it is set,
     * fetchUserDetails does not show the spinner, and a loaded banner ad brings this frame back on
     * top.
     */
    var onBoardingFrameLayout: FrameLayout? = null

    /**
     * One receiver instance handles every action registered in onCreateView, and onDestroy
     * unregisters it with a single call.
     */
    val broadCastReceiver : BroadcastReceiver = HomeBroadcastReceiver(this)
    /**
     * These two ids come from the recentUpdates document. They are compared with the ids saved
     * when the matching button was last tapped, and saved again on the next tap.
     */
    var latestCommunityId : String = ""
    var latestFeedId : String = ""
    var femaleFetchedUsers = mutableListOf<MSUser>()
    /**
     * These two flags stop a second load of the same ad type from starting while one is in
     * progress.
     */
    var isLoadingInterstitialAd : Boolean = false
    var isLoadingRewardedAd : Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // handleBadgeCount uses this stored inflater later to draw the badge.
        this.inflater = inflater

        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel::class.java)
        var root = inflater.inflate(R.layout.fragment_home, container, false)

        // MainActivity holds the sender and context taken from a notification. They are copied
        // here so that onStart can route to the right screen.
        val activity: MainActivity? = activity as? MainActivity
        if(activity != null){
            senderId = activity.senderId
            contextName = activity.contextName
        }

        imageIcon = root.findViewById(R.id.iconView)
        recyclerView = root.findViewById(R.id.home_recyler_view)
        recyclerView?.bringToFront()
        // The adapter gets this fragment as its click listener, which is how taps reach
        // recyclerViewListClicked.
        homeUserAdapter = HomeUserGridAdapter(inflater, container, this)
        recyclerView?.adapter = homeUserAdapter
        auth = FirebaseAuth.getInstance()
        // All seven actions go to the same receiver instance. Nothing is registered if the
        // application context is null.
        val context = MeroSathiApplication.getContext()
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(broadCastReceiver, IntentFilter(Constants.didUserLoggedOut))
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(broadCastReceiver, IntentFilter(Constants.didRegisterNewUser))
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(broadCastReceiver, IntentFilter(Constants.didUserLoggedIn))
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(broadCastReceiver, IntentFilter(Constants.didRecieveChatUser))
            LocalBroadcastManager.getInstance(it).registerReceiver(
                broadCastReceiver,
                IntentFilter(Constants.didRecieveLocationFilterUser)
            )
            LocalBroadcastManager.getInstance(it).registerReceiver(
                broadCastReceiver,
                IntentFilter(Constants.didReceiveNewNotifUpdate)
            )
            LocalBroadcastManager.getInstance(it).registerReceiver(
                broadCastReceiver,
                IntentFilter(Constants.shouldLoadRewardedAd)
            )
        }


        communityRedIndicator = root.findViewById(R.id.community_red_indicator)
        communityButton = root.findViewById(R.id.community_button)
        // Tapping this saves latestCommunityId as the seen id before opening the community screen.
        // On the next indicator check the two ids match, so the dot stays hidden. commit writes
        // synchronously, so the id is stored before the new activity starts.
        communityButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                communityRedIndicator.setVisibility(View.INVISIBLE)
                val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("HS-COMMUNITY-ID", Activity.MODE_PRIVATE)
                val editor = sharedPreferences?.edit()
                editor?.putString("HS-COMMUNITY-ID", latestCommunityId)
                editor?.commit()
                val intent = Intent(getActivity(), CommunityActivity::class.java)
                startActivity(intent)
            }
        })

        notifButton = root.findViewById(R.id.notif_button)
        notifButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(getActivity(), NotifsActivity::class.java)
                startActivity(intent)
            }
        })
        notifRedIndicator = root.findViewById(R.id.notif_red_indicator)

        // Nothing is returned from the filters screen. When the user comes back, onResume reloads
        // only if QueryHelper.filterDidChange is set.
        filterButton = root.findViewById(R.id.filter_button)
        filterButton?.setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(v: View?) {
                val intent = Intent(getActivity(), FiltersActivity::class.java)
                startActivity(intent)
            }
        })

        feedRedIndicator = root.findViewById(R.id.feed_red_indicator)
        feedButton = root.findViewById(R.id.feed_button)
        // This does the same as the community button, using the feed key and latestFeedId.
        feedButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                feedRedIndicator.setVisibility(View.INVISIBLE)
                val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("HS-FEED-ID", Activity.MODE_PRIVATE)
                val editor = sharedPreferences?.edit()
                editor?.putString("HS-FEED-ID", latestFeedId)
                editor?.commit()
                val intent = Intent(getActivity(), FeedActivity::class.java)
                startActivity(intent)
            }
        })

        // The banner request is made at once. The listener only acts on a successful load.
        MobileAds.initialize(getActivity(), OnInitializationCompleteListener { })
        mAdView = root.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.setAdListener(object : AdListener() {
            // The banner is raised first and onboarding after it, so that during onboarding the
            // onboarding frame stays above the ad.
            override fun onAdLoaded() {
                mAdView.bringToFront()
                onBoardingFrameLayout?.bringToFront()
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

        // Shared.homeSnowfallView keeps the first inflated snowfall view, so that later fragment
        // instances show that same view instance.
        snowfallView = root.findViewById(R.id.snowfall)
        if(Shared.homeSnowfallView == null){
            Shared.homeSnowfallView = snowfallView
        }else{
            // reuse the shared snowfall view in place of the freshly inflated one
            val snowParentView = snowfallView.parent as? ViewGroup
            // The shared view has to leave its old parent before it is added here, because a View
            // with a parent cannot be added elsewhere. If the new view has no parent, nothing is
            // swapped, but snowfallView still points to the shared view.
            snowParentView?.let {
                it.removeView(snowfallView)
                (Shared.homeSnowfallView!!.parent as? ViewGroup)?.removeView(Shared.homeSnowfallView!!)
            }
            snowfallView = Shared.homeSnowfallView!!
            snowParentView?.addView(snowfallView)
        }

        snowfallView.bringToFront()
        progressBar = root.findViewById(R.id.progressBar)
        // The spinner uses a Circle drawable and stays hidden until fetchUserDetails or
        // applyFilterChangeIfApplicable shows it.
        sprite = Circle()
        progressBar?.setIndeterminateDrawable(sprite)
        progressBar?.setVisibility(View.INVISIBLE)

        zodiacImageButton = root.findViewById(R.id.zodiac_image_button)

        // Onboarding is attached before the indicators and the rewarded ad are set up. Its frame
        // reference is therefore known before any banner load callback uses it.
        onBoardingWith(root)
        (activity as? MainActivity)?.locationManager = locationService.locationManager
        setUpIndicatorOnButtons()
        createAndLoadRewardedAd()
        return root
    }

    /**
     * This only ever makes the dot visible, when at least one notification in SharedNotifsUsers is
     * unread. It never hides the dot here.
     */
    fun setNotifIndicatorLabel(){
        for (notif in SharedNotifsUsers.notifsList){
            if(!notif.read){
                notifRedIndicator.setVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * The action bar is hidden before the view exists, so the home layout uses the full screen
     * height.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity?.supportActionBar?.hide()
        appCompatActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        appCompatActivity?.supportActionBar?.setShowHideAnimationEnabled(false)
    }


    /**
     * This clears the date saved under "<zodiac title>horoscope", in the preferences file with
     * that same name, which is the value setUpZodiacButton reads.
     */
    fun removeKey(){
        val context = MeroSathiApplication.getContext()
        val zodiacKey = "${Shared.currentUser.zodiac.title}horoscope"
        val sharedPreferences = context.getSharedPreferences(zodiacKey, Activity.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        editor?.remove(zodiacKey)
        editor?.commit()
    }

    /**
     * This returns without setting the image or the click listener if the zodiac number is 0, the
     * activity has no resources or there is no internet. The button is made visible only by the
     * cached-date branch or by a non-empty fetch result.
     */
    fun setUpZodiacButton(){
        removeKey()
        if(Shared.currentUser.zodiac.number == 0) return
        if(activity?.getResources() == null) return
        if(!Helper.hasInternet(context)) return
        zodiacImageButton?.setImageBitmap(Shared.currentUser.zodiac.getImage(activity!!.getResources()))
        zodiacImageButton?.setOnClickListener(ZodiacButtonClickListener(this))

        //save to defaults results
        val context = MeroSathiApplication.getContext()
        val key = "${Shared.currentUser.zodiac.title}horoscope"
        val sharedPreferences = context.getSharedPreferences(key, Activity.MODE_PRIVATE)
        // A result of 0f means no date was stored for this zodiac title.
        val savedData = sharedPreferences.getFloat(key, 0.0f)

        val todayStartDate = Helper.todayStartDate()
        // The button is shown without fetching only when the stored float equals
        // Helper.todayStartDate() exactly, i.e. when the text was already fetched today.
        if(savedData != 0f && savedData == todayStartDate && Shared.currentUser.zodiac != Zodiac.none){
            zodiacImageButton?.setVisibility(View.VISIBLE)
            return
        }

        // ZodiacFetchRunnable runs on a plain Thread. An empty result stores nothing and leaves the
        // button's visibility unchanged.
        gatherZodiac { zodiacText ->
            if(zodiacText.isEmpty()) return@gatherZodiac
            var editor = sharedPreferences?.edit()
            editor?.putFloat(key, todayStartDate)
            editor?.commit()
            val textKey = "${Shared.currentUser.zodiac.title}horoscopeText"
            editor = context.getSharedPreferences(textKey, Activity.MODE_PRIVATE)?.edit()
            editor?.putString(textKey, zodiacText)
            editor?.commit()
            zodiacImageButton?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * The completion is handed to ZodiacFetchRunnable together with this fragment, and a new
     * Thread is started for each call.
     */
    private fun gatherZodiac(completion:(String)->Unit){
        val gatherZodiacTask = ZodiacFetchRunnable(this, completion)
        Thread(gatherZodiacTask).start()
    }

    /**
     * Returning from a profile opened by a grid tap consumes isMatchActivityShowing and skips the
     * login and reload check once. Any other start runs checkIfUserIsLoggedIn.
     */
    override fun onStart() {
        super.onStart()
        handleNotifClickOpen()
        if(isMatchActivityShowing){
            isMatchActivityShowing = false
        }else{
            checkIfUserIsLoggedIn()
        }
        // This is a one-off retry after 5000 ms, used only if the user's profile is loaded (not
        // while the registration form waits for it), no query is running and the list is still
        // empty. The test runs on the Timer's own thread; the retry is posted to the main thread,
        // since it updates the grid's views.
        val timer = Timer("SettingUp", false)
        timer.schedule(object : TimerTask(){
            override fun run() {
                if(Shared.currentUser.firstName != "" && !isLoading && Shared.currentUser.homeFetchedUsers.isEmpty()){
                    activity?.runOnUiThread { checkIfUserIsLoggedIn() }
                }
            }
        }, 5000)
        handleSnowFall()
    }

    /**
     * This runs only when the current user's id is known and both notification values are present.
     * Clearing both the fragment's copies and MainActivity's copies makes the routing happen once,
     * even if the fragment is recreated.
     */
    fun handleNotifClickOpen(){
        if (Shared.currentUser.id != "" && senderId != null && contextName != null) {
            senderId?.let {
                contextName?.let { name ->
                    goToScreenFromNotifactionWith(it,
                        name
                    )
                }
            }

            senderId = null
            contextName = null

            val activity: MainActivity? = activity as? MainActivity
            if(activity != null){
                activity.senderId = null
                activity.contextName = null
            }
        }
    }


    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A destroyed Home no longer hears the broadcasts registered in onCreateView.
        LocalBroadcastManager.getInstance(MeroSathiApplication.getContext()).unregisterReceiver(broadCastReceiver)
    }



    /**
     * This reads the recentUpdates document. A missing or non-string "cid" or "fid" becomes "".
     * Each id is stored before its indicator check, because that check compares against it.
     */
    fun setUpIndicatorOnButtons(){
        val firestore = FirebaseFirestore.getInstance()
        val docRef = firestore.collection(Constants.recentUpdates).document(Constants.recentUpdates)

        docRef.get().addOnSuccessListener (object : OnSuccessListener<DocumentSnapshot> {
            override fun onSuccess(snapshot: DocumentSnapshot?) {
                if (snapshot?.exists()!!) {
                    if(snapshot.data != null){
                        val docData =  snapshot.data!!
                        latestCommunityId = docData["cid"] as? String ?: ""
                        setHiddenForCommunityRedIndicator()
                        latestFeedId = docData["fid"] as? String ?: ""
                        setHiddenForFeedRedIndicator()
                    }
                }
            }
        })
    }

    /**
     * If no id was ever saved, the dot is shown. If the saved id is "c1" and the latest is "c2",
     * it is also shown. If they are equal, the visibility is left as it is.
     */
    fun  setHiddenForCommunityRedIndicator() {
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("HS-COMMUNITY-ID", Activity.MODE_PRIVATE)
        val communityId = sharedPreferences?.getString("HS-COMMUNITY-ID", "") ?: ""
        if (communityId.isEmpty()) {
            activity?.runOnUiThread {
                communityRedIndicator.visibility = View.VISIBLE
            }
        }else if(communityId != latestCommunityId){
            activity?.runOnUiThread{
                communityRedIndicator.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This uses the same rule as the community indicator, applied to the "HS-FEED-ID" preference
     * and latestFeedId.
     */
    fun setHiddenForFeedRedIndicator(){
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("HS-FEED-ID", Activity.MODE_PRIVATE)
        val sharedFeedId = sharedPreferences?.getString("HS-FEED-ID", "") ?: ""
        if(sharedFeedId.isEmpty()){
            activity?.runOnUiThread {
                feedRedIndicator.visibility = View.VISIBLE
            }
        }else if(sharedFeedId != latestFeedId){
            activity?.runOnUiThread {
                feedRedIndicator.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Snow is shown only when both the remote config flag and the user's stored preference are
     * true. Otherwise the view is hidden but stays in the layout.
     */
    fun handleSnowFall(){
        if(RemoteConfigController.remoteConfig.enableSnowFall && defaultSnowFallEffectOn()){
            snowfallView.setVisibility(View.VISIBLE)
        } else {
            snowfallView.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Once "firstOnBoardingDefaultBoolean" is stored as true, this returns before adding anything.
     * Otherwise the onboarding fragment is added to the container, and the bottom navigation is
     * hidden while onboarding is shown. The preference editor is passed to
     * OnBoardingRightOutListener.
     */
    fun onBoardingWith(root: View){
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("firstOnBoardingDefaultBoolean", Activity.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        if(sharedPreferences.contains("firstOnBoardingDefaultBoolean") &&
            sharedPreferences.getBoolean("firstOnBoardingDefaultBoolean", false)){
            return
        }
        val onBoardingFragment = OnBoardingHelper.onBoarding()
        // This uses the fragment manager that holds this fragment, so the onboarding fragment goes
        // into R.id.fragment_container in this fragment's layout.
        val onBoardingFragmentManager = fragmentManager
        val transaction = onBoardingFragmentManager!!.beginTransaction()
        transaction.add(R.id.fragment_container, onBoardingFragment)
        transaction.commit()

        onBoardingFrameLayout = root.findViewById(R.id.fragment_container)
        onBoardingFrameLayout?.bringToFront()
        val bottomNav: BottomNavigationView? = com.alvomex.merosathi.navView
        bottomNav?.setVisibility(View.INVISIBLE)

        onBoardingFragment.setOnRightOutListener(OnBoardingRightOutListener(this, onBoardingFragment, bottomNav, editor))
    }

    /**
     * The first call stores true and returns true, so snowfall is on by default. Later calls
     * return whatever value is stored.
     */
    fun defaultSnowFallEffectOn() : Boolean {
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("enableSnowFallEffectUserDefault", Activity.MODE_PRIVATE)
        val editor = sharedPreferences?.edit()
        return if (sharedPreferences.contains("enableSnowFallEffectUserDefault")){
            sharedPreferences.getBoolean("enableSnowFallEffectUserDefault", false)
        }else{
            editor?.putBoolean("enableSnowFallEffectUserDefault", true)
            editor?.commit()
            true
        }
    }

    /**
     * On each resume this reloads on a pending filter change, redraws the badge, shows a waiting
     * interstitial and shows the notification dot if anything is unread.
     */
    override fun onResume() {
        super.onResume()
        applyFilterChangeIfApplicable()
        handleBadgeCount()
        showInterstitialAdIfApplicable()
        setNotifIndicatorLabel()
    }

    fun applyFilterChangeIfApplicable(){
        // The flag is cleared before fetching, so one filter change causes one reload. A single
        // retry follows after 5000 ms if the list is still empty and nothing is loading; it is
        // posted to the main thread, since it updates the grid's views.
        if(QueryHelper.filterDidChange){
            QueryHelper.filterDidChange = false
            progressBar?.setVisibility(View.VISIBLE)
            fetchUsers()
            val timer = Timer("Fetching Users", false)
            timer.schedule(object : TimerTask(){
                override fun run() {
                    if(Shared.currentUser.id != "" && !isLoading && Shared.currentUser.homeFetchedUsers.isEmpty()){
                        activity?.runOnUiThread { fetchUsers() }
                    }
                }
            }, 5000)
        }

    }

    /**
     * For example, a badgeCount of 3 removes the old badge and draws 3, while a count of 0 only
     * removes it.
     */
    fun handleBadgeCount(){
        // The existing badge is removed before the current count, if any, is shown.
        val bottomNavigationView: BottomNavigationView?  = com.alvomex.merosathi.navView
        Helper.removeBadge(bottomNavigationView)
        if(Shared.currentUser.badgeCount.toInt() > 0){
            Helper.showBadge(inflater, bottomNavigationView, Shared.currentUser.badgeCount.toInt())
        }
    }

    /**
     * The ad is loaded by handleInterstitialAdCount on a grid tap and shown here on a later
     * resume, after which Helper's interstitial count is reset.
     */
    fun showInterstitialAdIfApplicable(){
        if(mInterstitialAd == null) return
        if(mInterstitialAd!!.isLoaded){
            mInterstitialAd!!.show()
            Helper.resetInterstitialAdCount()
        }
    }

    /**
     * Helper decides whether enough taps have happened. Each time it says yes, a new
     * InterstitialAd replaces mInterstitialAd and starts loading.
     */
    fun handleInterstitialAdCount(){
        if(Helper.checkIfInterStitialIsToBeShown()){
            MobileAds.initialize(activity, AdHelper.appId)
            val adUnitId = AdHelper.interstitialAdUnitId
            mInterstitialAd = InterstitialAd(context)
            mInterstitialAd?.adUnitId = adUnitId
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * This sets a two-column grid with spacing 20 and false for the decoration's last argument.
     * HomeGridScrollListener is given this fragment for paging.
     */
    fun setUpGridLayout(){
        if(didLayout)  return
        didLayout = true
        recyclerView?.setLayoutManager(WrapGridLayoutManager(getContext(), 2))
        recyclerView?.addItemDecoration(GridSpacingItemDecoration(2, 20, false))
        recyclerView?.addOnScrollListener(HomeGridScrollListener(this))
    }

    /**
     * A fresh fetch empties both lists and clears both QueryHelper page cursors, so loadMore
     * starts again from the first page. A location search returns before isLoading is set, because
     * its results come through its own callback.
     */
    fun fetchUsers(){
        if(isLoading) return
        //pre reset
        this.femaleFetchedUsers = mutableListOf<MSUser>()
        Shared.currentUser.homeFetchedUsers = mutableListOf<MSUser>()
        homeUserAdapter.notifyDataSetChanged()
        positionStart = 0
        QueryHelper.lastSnapshot = null
        QueryHelper.femalseLastSnapshot = null

        if(checkIfLocationSearchNeeded()){
            handleLocationSearchQuery()
            return
        }

        clearLocationSearchQuery()
        isLoading = true
        // With AllTypes, a separate female page is requested alongside the main query.
        if(QueryHelper.currentFilterStatus.sexStatus == SexFilterType.AllTypes){
            gatherFemaleMsUsers()
        }
        // These QueryHelper calls build QueryHelper.query before get is called on it.
        QueryHelper.setWatchedRidList()
        QueryHelper.setRandomRid()
        QueryHelper.setQueryDirection()
        QueryHelper.setQuery()
        // A failed or missing query clears isLoading, so a later fetchUsers or loadMore can run.
        QueryHelper.query?.get()?.addOnSuccessListener (FetchUsersListener(this))?.addOnFailureListener { isLoading = false } ?: run { isLoading = false }
    }

    /**
     * The zodiac interstitial is shown as soon as it loads, and each load raises the loadMore
     * threshold by 50.
     */
    fun requestInterstitialAd(){
        if(isLoadingInterstitialAd) return
        MobileAds.initialize(activity, AdHelper.appId)
        val adUnitId = AdHelper.interstitialAdUnitId
        zodiacInterstitialAd = InterstitialAd(context)
        zodiacInterstitialAd?.adUnitId = adUnitId
        zodiacInterstitialAd?.loadAd(AdRequest.Builder().build())
        isLoadingInterstitialAd = true
        zodiacInterstitialAd?.setAdListener(object : AdListener(){
            override fun onAdLoaded() {
                numberToShowInterstitialAd += 50
                isLoadingInterstitialAd = false
                if(zodiacInterstitialAd!= null && zodiacInterstitialAd!!.isLoaded){
                    zodiacInterstitialAd!!.show()
                }
            }
        })
    }

    /**
     * This marks a load as requested and then delegates. createAndLoadRewardedAd still does
     * nothing while a rewardedAd object exists.
     */
    fun requestRewardedAd(){
        if(isLoadingRewardedAd) return
        isLoadingRewardedAd = true
        createAndLoadRewardedAd()
    }

    /**
     * A non-null rewardedAd means one is already loading or loaded. It is cleared in
     * onRewardedAdClosed, which allows the next one to be created. AdHelper.isRewardedAdReady
     * publishes whether it is ready.
     */
    fun createAndLoadRewardedAd(){
        if(rewardedAd != null) return
        MobileAds.initialize(activity, AdHelper.appId)
        val adUnitId = AdHelper.rewardedAdUnitId
        rewardedAd = RewardedAd(activity!!, adUnitId)
        val adLoadCallBack =  object : RewardedAdLoadCallback() {
             override fun onRewardedAdLoaded() {
                 isLoadingRewardedAd = false
                 AdHelper.isRewardedAdReady = rewardedAd != null && rewardedAd!!.isLoaded()
            }
        }
        rewardedAd!!.loadAd(AdRequest.Builder().build(), adLoadCallBack)
    }

    /**
     * If no rewarded ad is loaded, this falls back to requestInterstitialAd.
     */
    fun showRewardedAd(){
        if(rewardedAd != null && rewardedAd!!.isLoaded){
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {
                    // Ad opened.
                }

                // When the ad closes, the state is reset and the next rewarded ad is loaded at
                // once, so one may be ready for the following request.
                override fun onRewardedAdClosed() {
                    rewardedAd = null
                    AdHelper.isRewardedAdReady = false
                    AdHelper.rewardAdCount = 0
                    requestRewardedAd()
                }

                override fun onUserEarnedReward(reward: RewardItem) {
                }
            }

            rewardedAd?.show(activity!!, adCallback)
        } else {
            requestInterstitialAd()
        }
    }



    // debounces load-more calls: only the last request within 2 seconds runs
    fun loadMoreThrottling(){
        // Cancelling the earlier task drops its loadMore. For example, calls at 0 s and 1.5 s give
        // a single loadMore at about 3.5 s.
        if(kapilTimer != null){
            kapilTimer?.cancel()
        }
        val timer = Timer("LoadMoreCall", false)
        // The task posts loadMore to the main thread, since it updates the grid and may load an
        // interstitial, and then clears the pending reference. A new Timer is created on each call.
        kapilTimer = object: TimerTask() {
            override fun run() {
                activity?.runOnUiThread { loadMore() }
                kapilTimer = null
            }
        }
        timer.schedule(kapilTimer, 2000)
    }

    /**
     * In the normal path: no cursor with FemaleOnly ends paging, and no cursor with no unwatched
     * ids also ends it. No cursor otherwise builds a fresh load-more query. With a cursor, the
     * current query continues after the last document.
     */
    fun loadMore(){

        // Location search pages through geoQueryManager. The interstitial threshold still applies to it.
        if(checkIfLocationSearchNeeded()){
            if(Shared.currentUser.homeFetchedUsers.size > numberToShowInterstitialAd){
                requestInterstitialAd()
            }
            geoQueryManager?.loadMoreUsers()
            return
        }

        // A null query means paging has ended or no query was ever built, so nothing more is
        // fetched until fetchUsers rebuilds it.
        if(isLoading || QueryHelper.query == null) return
        if(Shared.currentUser.homeFetchedUsers.size > numberToShowInterstitialAd){
            requestInterstitialAd()
        }
        if(QueryHelper.lastSnapshot == null && QueryHelper.currentFilterStatus.sexStatus == SexFilterType.FemaleOnly){
            QueryHelper.query = null
            isLoading = false
            return
        }

        if(QueryHelper.lastSnapshot == null && QueryHelper.notWatchedRidList.count() == 0){
            //when we have reached end of the list
            QueryHelper.query = null
            isLoading = false
            return
        }

        if(QueryHelper.lastSnapshot == null){
            QueryHelper.setLoadMoreQuery()
        }else {
            QueryHelper.query = QueryHelper.query?.startAfter(QueryHelper.lastSnapshot!!)
        }
        isLoading = true

        if(QueryHelper.currentFilterStatus.sexStatus == SexFilterType.AllTypes){
            gatherFemaleMsUsers()
        }
        QueryHelper.query?.get()?.addOnSuccessListener(LoadMoreSuccessListener(this))?.addOnFailureListener { isLoading = false } ?: run { isLoading = false }
    }

    /**
     * This is skipped when the sex filter is not AllTypes or a country other than "Not Set" is
     * chosen. The first page is a "sex" == "Female" query with femaleQueryLimit results, and later
     * pages continue after femalseLastSnapshot. Only a success listener is attached.
     */
    fun gatherFemaleMsUsers(){

        if(QueryHelper.currentFilterStatus.sexStatus != SexFilterType.AllTypes) return
        if(QueryHelper.currentFilterStatus.isCountryFilterEnabled && QueryHelper.currentFilterStatus.currentCountry != "Not Set") return
        val firestoreReference = FirebaseFirestore.getInstance()
        databaseRef = firestoreReference.collection("users")

        if(QueryHelper.femalseLastSnapshot == null){
            QueryHelper.femaleQuery = databaseRef?.whereEqualTo("sex", "Female")?.limit(femaleQueryLimit )
        }else{
            QueryHelper.femaleQuery = QueryHelper.femaleQuery?.startAfter(QueryHelper.femalseLastSnapshot!!)
        }

        QueryHelper.femaleQuery?.get()?.addOnSuccessListener (FemaleMsUsersSuccessListener(this))
    }

    /**
     * With no signed-in user, this opens LoginActivity. Otherwise it loads the profile if
     * firstName is empty, fetches users if the list is empty, or just refreshes the grid. Grid
     * setup is posted to the UI thread in all signed-in cases.
     */
    internal fun checkIfUserIsLoggedIn() {
        if (auth.currentUser == null) {
            also {
                val intent = Intent(getActivity(), LoginActivity::class.java)
                startActivity(intent)
            }
        } else {

            if (Shared.currentUser.firstName == "") {
                fetchUserDetails()
            }else if(Shared.currentUser.homeFetchedUsers.size == 0){
                fetchUsers()
            }else {
                homeUserAdapter.notifyDataSetChanged()
            }
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    setUpGridLayout()
                }
            })
        }
    }

    /**
     * This does nothing without a signed-in user. The instance id result is handled by
     * HomePushTokenListener together with the uid.
     */
    fun setUpPushNotif(){
        val userId = auth.currentUser?.uid
        userId?.let {
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(HomePushTokenListener(it))
        }
    }

    /**
     * When the current user's "a" flag is false, this sets "a" to true on their document and adds
     * 1 to the "android" field of userCount/count. Neither write has a listener.
     */
    fun updateAndroidCountIfNeeded(){
        if(!Shared.currentUser.a){
            val firestoreReference = FirebaseFirestore.getInstance()
            val locref = firestoreReference.collection("users").document(Shared.currentUser.id)
            locref.update("a", true)

            val countref = firestoreReference.collection("userCount").document("count")
            countref.update("android", FieldValue.increment(1.0))
        }

    }

    /**
     * The spinner is shown only when onboarding is not on screen. If there is no signed-in uid, no
     * request is made.
     */
    fun fetchUserDetails(){

        // This guard keeps only one profile request in flight and is cleared when the result
        // arrives or the request fails.
        if(isFetchingUserDetails) return
        isFetchingUserDetails = true
        if(onBoardingFrameLayout == null){
            progressBar?.setVisibility(View.VISIBLE)
            progressBar?.bringToFront()
        }


        val creator = auth.currentUser?.uid
        creator?.let {
            val firestoreReference = FirebaseFirestore.getInstance()
            val locref: DocumentReference = firestoreReference.collection("users").document(it)

            // The time is captured before the request, so the value derived from it below is based
            // on when the request started.
            val calendar: Calendar = Calendar.getInstance()
            // FetchUserDetailsListener, added first, loads Shared.currentUser (or opens the
            // registration form) and runs the session steps; the second listener adds the rest.
            locref.get().addOnSuccessListener(FetchUserDetailsListener(this, it, calendar)).addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(snapshot: DocumentSnapshot?) {
                    isFetchingUserDetails = false
                    snapshot?.takeIf { it.exists() }?.let {
                        // For example, with a request time of T ms this stores T minus
                        // weekOfMilliSeconds.
                        Shared.currentUser.lastOnlineUnixTime =
                            calendar.time.time - com.alvomex.merosathi.model.Constants.weekOfMilliSeconds

                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                homeUserAdapter.notifyDataSetChanged()
                            }
                        })

                        // The no-photo alert is scheduled 2000 ms later on a Timer thread and
                        // shown on the UI thread.
                        if(Shared.currentUser.hasImage() == false) {
                            val timer = Timer("ShowNoProfileImageAlert", false)
                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    activity?.runOnUiThread { showNoProfileImageAlert() }
                                }
                            }, 2000)
                        }
                        progressBar?.setVisibility(View.INVISIBLE)
                    }
                }
            }).addOnFailureListener(OnFailureListener {
                // A failed read lets a later call ask again and takes the spinner down.
                isFetchingUserDetails = false
                progressBar?.setVisibility(View.INVISIBLE)
            })
        }

    }

    /**
     * Firestore gets "on" = true. In the Realtime Database, status/<uid> is set to "online", and
     * an onDisconnect write of "offline" is registered, which the server applies when this
     * client's connection drops.
     */
    fun setUserOnlineOfflineMode(){
        val creator = auth.currentUser?.uid
        creator?.let { creatorId ->

            // set online status on firestore as well
            FirebaseFirestore.getInstance().collection("users").document(creatorId).update("on", true)
            // set online status on firebase realtime database, switching to offline on disconnect

            val onlineStatus = "online"
            val offlineStatus = "offline"
            val statusPath = "status/$creatorId"
            val database = FirebaseDatabase.getInstance()
            val  myConnectionsRef = database.getReference(statusPath)
            myConnectionsRef.setValue(onlineStatus)
            myConnectionsRef.onDisconnect().setValue(offlineStatus)
        }
    }

    /**
     * A user already held in memory is used at once. Otherwise the user is fetched by id, and a
     * null result opens nothing.
     */
    fun goToScreenFromNotifactionWith(id : String,
                                      contextName : String){
        val userAvailable = MSUser().checkToSeeIfUserIsAlreadyAvailable(id)
        if(userAvailable == null){
            FireBaseHelper.getUserFromFirebaseWithId(id){user ->
                if(user != null){
                    Shared.currentUser.notifUser = user
                    loadActivityFromNotificationClickFor(contextName)
                }
            }
        }else{
            Shared.currentUser.notifUser = userAvailable
            loadActivityFromNotificationClickFor(contextName)
        }
    }

    /**
     * "Message" opens ChatActivity and "Love" opens MatchProfileActivity, both with
     * activityContext "Main". Any other value does nothing.
     */
    fun loadActivityFromNotificationClickFor(contextName: String){
        when(contextName){
            "Message" -> {
                val intent = (Intent(getActivity(), ChatActivity::class.java)).apply {
                    putExtra("activityContext", "Main")
                }
                startActivity(intent)
            }
            "Love" ->  {
                val intent = (Intent(getActivity(), MatchProfileActivity::class.java)).apply {
                    putExtra("activityContext", "Main")
                }
                startActivity(intent)
            }
        }
    }

    fun updateImageViewForCurrentUser(){
    }

    /**
     * This dialog is shown at most once. The flag is written right after show is called, and only
     * when a context is available.
     */
    fun showNewAlert(){
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences("DidShowComUpdateAlert", Activity.MODE_PRIVATE)
        if(sharedPreferences != null && sharedPreferences.getBoolean("DidShowComUpdateAlert", false)){
            return
        }


        val context = getContext()
        context?.let{

            MaterialDialog(it).show {
                this.icon(drawable = this.context.resources.getDrawable(R.drawable.ic_new))
                this.title(text ="What's New?\nCommunity\nNew Categories Added")
                this.message(text = "We have added new categories in community. Confession, Adult, AMA. \nCheck them out now. Read and react. \uD83D\uDE0D")
                this.cornerRadius(literalDp = 16f)
            }

            val editor = sharedPreferences?.edit()
            editor?.putBoolean("DidShowComUpdateAlert", true)
            editor?.commit()
        }
    }


    /**
     * This is called 2000 ms after a profile without an image loads. It does nothing if the
     * fragment has no context by then.
     */
    fun showNoProfileImageAlert(){
        val context = getContext()
        context?.let {
            MaterialDialog(it).show {
                this.title(text = "No Profile Image Found !")
                this.message(text =
                        "Hey! Sathi," +
                        " a Photo is First impression, uploading your Photo can make your profile look better." +
                        " Do it now? \uD83D\uDE0D")
                this.cornerRadius(literalDp = 16f)
            }
        }
    }

    /**
     * The interstitial count is checked before the bounds test, so even a tap past the end of the
     * list counts. The position is passed as an index into homeFetchedUsers, and the flag makes
     * the next onStart skip reloading.
     */
    override fun recyclerViewListClicked(v: View, position: Int) {

        Log.d("Item", "Got something back")
        handleInterstitialAdCount()
        if(position >= Shared.currentUser.homeFetchedUsers.size) return
        val intent = (Intent(getActivity(), MatchProfileActivity::class.java)).apply {
            putExtra("currentUserIndex", position)
            putExtra("activityContext", "Home")
          }
          isMatchActivityShowing = true
          startActivity(intent)
    }

    /**
     * Location search is needed only when the location filter is on, the user's coordinates are
     * not both 0.0, and the radius is strictly between 0 and 1000. For example, 50 gives true,
     * while 0 or 1000 gives false.
     */
    fun checkIfLocationSearchNeeded() : Boolean{
        val filterStatus = FilterStatus()
        if(!filterStatus.getCurrentLocationFilterStatus()) return false
        if(Shared.currentUser.latitude == 0.0 && Shared.currentUser.longitude == 0.0) return false
         return filterStatus.currentRadius > 0  && filterStatus.currentRadius < 1000
    }

    /**
     * Each call creates a new GeoFirestoreQueryManager, and results arrive through
     * HandleLocationSearchQueryAction.
     */
    fun handleLocationSearchQuery(){
        geoQueryManager = GeoFirestoreQueryManager()
        geoQueryManager?.startQuery(HandleLocationSearchQueryAction(this))
    }

    /**
     * fetchUsers calls this before starting a normal query. It does nothing if no location search
     * has run yet.
     */
    fun clearLocationSearchQuery(){
        geoQueryManager?.clearQuery()
    }
}
