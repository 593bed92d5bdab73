/*
 * Builds the profile screen. A ProfileViewModel supplies the list adapter and fills the header
 * image, and the fragment acts as its click and zodiac callback. Tapping an image opens a
 * full-screen viewer whose overlay can delete that image or make it the profile picture, keyed by
 * currentImagePostion. One snowfall view is kept in Shared and moved into each new layout.
 * onCreateView must run before onStart and onResume, because they use the views and view model it
 * creates.
 */
package com.alvomex.merosathi.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.navView
import com.alvomex.merosathi.Service.RemoteConfigController
import com.alvomex.merosathi.model.AdHelper
import com.alvomex.merosathi.model.FireBaseHelper
import com.alvomex.merosathi.model.Helper
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.editProfile.EditProfileActivity
import com.alvomex.merosathi.ui.home.AdsInitCompleteListener
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.loves.LoveListActivity
import com.alvomex.merosathi.ui.settings.SettingsActivity
import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.style.Circle
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FirebaseFirestore
import com.jetradarmobile.snowfall.SnowfallView
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.loader.ImageLoader

/**
 * Implements both callback interfaces so list taps and the zodiac button route back here.
 */
class ProfileFragment : Fragment(), RecyclerViewClickListener, ZodiacInterface {

    lateinit var profileViewModel: ProfileViewModel
    /**
     * Kept so the image overlay can be inflated after creation and onResume can pass it to
     * Helper.showBadge.
     */
    lateinit var inflater: LayoutInflater
    var container: ViewGroup? = null
    lateinit var imageView: ImageView
    /**
     * The first onResume comes right after onCreateView has already loaded data, so that reload is
     * skipped once.
     */
    var isFirstLaunch = true
    var isAnimatingNav = false
    lateinit var mAdView: AdView
    lateinit var snowfallView: SnowfallView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.inflater = inflater
        this.container = container

        // The fragment is passed twice, once for each listener interface, so the view model can
        // call back into it.
        profileViewModel = ProfileViewModel(inflater, container,context,this,this)

        val root = inflater.inflate(R.layout.fragment_profile, container, false)

        val listView = root.findViewById<ListView>(R.id.listView)
        imageView = root.findViewById(R.id.profile_imageView)
        val emptyView = root.findViewById<View>(R.id.emptyView)

        applyGradientTo(emptyView)

        // The adapter comes from the view model, so data it loads later shows up in this list.
        listView.adapter = profileViewModel.profileAdapter
        profileViewModel.getDataAndSetUpView(imageView)


        listView.setOnScrollListener(ProfileScrollListener(this, 0, 0, 0, listView))

        val editButton = root.findViewById<FloatingActionButton>(R.id.floating_edit_button)
        editButton.setOnClickListener {
            val intent = Intent(activity, EditProfileActivity::class.java)
            startActivity(intent)
        }

        val settingsButton = root.findViewById<FloatingActionButton>(R.id.floating_settings_button)
        settingsButton.setOnClickListener {
            val intent = Intent(activity, SettingsActivity::class.java)
            startActivity(intent)
        }


        // The ads SDK is initialized before the banner request is built and loaded.
        MobileAds.initialize(activity, AdsInitCompleteListener)

        mAdView = root.findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Once loaded, the banner is raised above its siblings so other views don't cover
                // it.
                mAdView.bringToFront()
            }

            override fun onAdFailedToLoad(errorCode: Int) {}

            override fun onAdOpened() {}
            override fun onAdClicked() {}
            override fun onAdLeftApplication() {}
            override fun onAdClosed() {}
        }

        snowfallView= root.findViewById(R.id.snowfall)

        // The first fragment to inflate stores its snowfall view; later fragments reuse that
        // stored one.
        if(Shared.homeSnowfallView == null){
            Shared.homeSnowfallView = snowfallView
        }else{
            // Move the shared snowfall view into this layout in place of the freshly inflated one
            val group = snowfallView.parent as? ViewGroup
            // A view can have only one parent, so the fresh view leaves this layout and the shared
            // one leaves its old parent before addView, which would otherwise throw
            // IllegalStateException.
            group?.also { parent ->
                parent.removeView(snowfallView)
                (Shared.homeSnowfallView!!.parent as? ViewGroup)?.also { parent ->
                    parent.removeView(Shared.homeSnowfallView!!)
                }
            }
            snowfallView = Shared.homeSnowfallView!!
            // addView appends at the end, so the shared view does not take the inflated one's
            // position; bringToFront below draws it on top.
            group?.also { parent ->
                parent.addView(snowfallView)
            }
        }

        snowfallView.bringToFront()
        return root
    }




    /**
     * Visibility is rechecked on every start, so a changed preference or remote flag applies when
     * the user returns here.
     */
    override fun onStart() {
        super.onStart()
        handleSnowFall()
    }

    fun handleSnowFall(){
        // Snow shows only when the remote flag and the user preference are both true; INVISIBLE
        // keeps the view's layout space.
        val shouldStartSnowFall =
                RemoteConfigController.remoteConfig.enableSnowFall &&
                        defaultSnowFallEffectOn()

        if (shouldStartSnowFall) {
            snowfallView.visibility = View.VISIBLE

        }else{
            snowfallView.visibility = View.INVISIBLE
        }
    }

    /**
     * The preferences file and key share one name. The first call stores true and returns it, so
     * the effect defaults to on. Later calls return the stored value, so the false fallback is not
     * reached.
     */
    fun defaultSnowFallEffectOn(): Boolean {
        val sharedPreferences = MeroSathiApplication.getContext().getSharedPreferences(
                "enableSnowFallEffectUserDefault",
                Context.MODE_PRIVATE)

        val editor = sharedPreferences?.edit()

        if(sharedPreferences.contains("enableSnowFallEffectUserDefault")){
            return sharedPreferences.getBoolean("enableSnowFallEffectUserDefault",false)
        }else{
            editor?.putBoolean("enableSnowFallEffectUserDefault",true)
            // commit writes synchronously, so the key exists before this method returns.
            editor?.commit()
            return true
        }
    }

    /**
     * The host activity's action bar is hidden as soon as the fragment is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = activity as? AppCompatActivity
        activity?.supportActionBar?.hide()

        activity?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        activity?.supportActionBar?.setShowHideAnimationEnabled(false)
    }

    fun applyGradientTo(view: View){
        val drawable = context?.getDrawable(R.drawable.gradeint)
        view.background = drawable
    }

    override fun onResume() {
        super.onResume()

        // Later resumes, such as returning from EditProfileActivity, reload the profile and redraw
        // the badge.
        if (isFirstLaunch) {
            this.isFirstLaunch = !this.isFirstLaunch
        } else {
            profileViewModel.getDataAndSetUpView(imageView)

            if (Shared.currentUser.badgeCount > 0) {
                // The old badge is removed before the new count is drawn, so badges don't stack; a
                // count of zero leaves the navigation view untouched.
                Helper.removeBadge(navView)
                Helper.showBadge(inflater, navView, Shared.currentUser.badgeCount.toInt())
            }
        }
    }


    /**
     * Position -1 opens the love list; any other value is an index into the user's images.
     */
    override fun recyclerViewListClicked(v: View, position: Int) {


        if (position == -1) {
            val intentLove: Intent = Intent(activity, LoveListActivity::class.java)
            activity?.startActivity(intentLove)
        } else {
            val length = Shared.currentUser.imageUrls.count()
            if (length == 0) return

            // With 3 images, positions 0 to 2 open the viewer, and 3 or -2 return with nothing
            // shown.
            if (position < 0 || position >= length) {
                return
            }
            val overlayView = inflater.inflate(R.layout.imageview_overlay, container, false)
            // Set before the overlay is wired so its edit actions target the tapped image; the
            // change listener updates it on swipe.
            currentImagePostion = position
            setOverLayView(overlayView)

            val images = Shared.currentUser.imageUrls

            val loader = object : ImageLoader<String> {
                override fun loadImage(imageView: ImageView, image: String) {
                    // Glide is bound to this fragment, so pending loads stop when the fragment is
                    // destroyed.
                    Glide.with(this@ProfileFragment)
                        .load(image)
                        .into(imageView)
                }
            }



            // The viewer opens at the tapped index and slides through the whole image list;
            // show(true) animates it in.
            viewer = StfalconImageViewer.Builder(context!!, images, loader)
                    .withHiddenStatusBar(false)
                    .allowSwipeToDismiss(true)
                    .withStartPosition(position)
                    .withImageChangeListener {
                        this@ProfileFragment.currentImagePostion = it

                    }
                    .withDismissListener(object : OnDismissListener {
                        override fun onDismiss() {
                            // When the viewer closes, immersive mode with a hidden navigation bar
                            // is restored.
                            activity?.window?.decorView?.systemUiVisibility =
                                    View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        }
                    })
                    .withOverlayView(overlayView)
                    .show(true)

        }

    }

    /**
     * Points at the progress bar in the most recently opened overlay and is replaced each time a
     * viewer opens.
     */
    var progressBar: ProgressBar? = null
    var makeProfileImage: TextView? = null
    var deleteImage: TextView? = null
    var closeSheet: TextView? = null
    var sprite: Circle? = null


    /**
     * The Circle sprite becomes the spinner, hidden until a delete or profile-picture action
     * starts.
     */
    fun setOverLayView(overlayView: View) {
        progressBar = overlayView.findViewById(R.id.progressBar)
        sprite = Circle()
        progressBar?.indeterminateDrawable = sprite
        progressBar?.visibility = View.INVISIBLE

        val buttonEdit: FloatingActionButton = overlayView.findViewById(R.id.edit_button)
        buttonEdit.setOnClickListener(EditButtonListener(this))
    }


    /**
     * Index of the image shown in the viewer, used by makeThisAsProfilePicture.
     */
    var currentImagePostion = 0

    /**
     * The parameter shadows the field. The index must be within imageUrls, or the lookup throws.
     * DeleteImageCallback gets the fragment and index to finish once the removal reports back.
     */
    fun deleteImageAt(currentImagePostion: Int) {
        progressBar?.visibility = View.VISIBLE
        val imageUrl = Shared.currentUser.imageUrls[currentImagePostion]
        FireBaseHelper.tryRemovingImageWithDownloadUrl(
            imageUrl,
            DeleteImageCallback(this, currentImagePostion))
    }

    fun makeThisAsProfilePicture() {
        progressBar?.visibility = View.VISIBLE
        val profileImageUrl = Shared.currentUser.imageUrls[currentImagePostion]
        // Picking the image that is already the profile picture only shows a notice and writes
        // nothing.
        if(profileImageUrl == Shared.currentUser.profileImageUrl){
            // runOnUiThread keeps the spinner and dialog changes on the main thread whatever
            // thread calls this.
            activity?.runOnUiThread {
                (progressBar)?.visibility = View.INVISIBLE
                this@ProfileFragment.context?.let {
                    MaterialDialog(it).show{
                        title(text="This is your current profile image!")
                        cornerRadius(16f)

                    }
                }
            }
            return
        }
        var userDocRef = FirebaseFirestore.getInstance().collection("users")
                .document(Shared.currentUser.id)
        // The Firestore update is started without waiting for its result; the local user and
        // header image change right away.
        userDocRef.update("profileImageUrl", profileImageUrl)
        Shared.currentUser.profileImageUrl = profileImageUrl

        // thumbnail(0.25f) shows a quarter-size version while the full image loads.
        Glide.with(context!!)
                .load(profileImageUrl)
                .thumbnail(0.25f)
                .into(imageView)
        activity?.runOnUiThread {
            (progressBar)?.visibility = View.INVISIBLE
            this@ProfileFragment.context?.let {
                MaterialDialog(it).show{
                    title(text="Profile image has been updated!")
                    cornerRadius(16f)

                }
            }
        }
    }



    /**
     * Holds the open viewer and is replaced each time an image is tapped.
     */
    var viewer : StfalconImageViewer<String>? = null

    /**
     * Kept in a field so the dialog's dismiss callback can check later whether the ad finished
     * loading.
     */
    var zodiacInterstitialAd: InterstitialAd? = null


    /**
     * Each tap starts a new interstitial load, then shows horoscope text cached in preferences.
     */
    override fun watchZodiacButtonClicked() {
        context?.let {
            MobileAds.initialize(activity, AdHelper.appId)
            val AD_UNIT_ID = AdHelper.interstitialAdUnitId
            zodiacInterstitialAd = InterstitialAd(context)
            zodiacInterstitialAd?.adUnitId = AD_UNIT_ID
            zodiacInterstitialAd?.loadAd(AdRequest.Builder().build())
            val zodiacName = Shared.currentUser.zodiac.title
            // The file and key are both the zodiac title plus "horoscopeText"; a title "leo" gives
            // "leohoroscopeText".
            val horScopeTxt = zodiacName + "horoscopeText"
            val sharedPref = context?.getSharedPreferences(
                    horScopeTxt, Context.MODE_PRIVATE)
            val text = sharedPref!!.getString(horScopeTxt, "")!!
            // An empty or missing text shows no dialog, so the ad loaded above is never shown.
            if (text.isNotEmpty()) {
                MaterialDialog(it).show {
                    // capitalize upper-cases only the first letter of the zodiac title.
                    title(text = "Love Horoscope - " + Shared.currentUser.zodiac.title.capitalize())
                    message(text = text)
                    cornerRadius(16f)


                    onDismiss {

                        // The ad is shown only if loading finished before the dialog closed;
                        // otherwise it is skipped.
                        zodiacInterstitialAd?.let { ad ->
                            if (ad.isLoaded()) {
                                ad.show()
                            }
                        }

                    }
                }
            }

        }
    }
}
