/*
 * Builds a fixed four-row profile page for one user, userToLook, as a BaseAdapter: a header row
 * inflated as-is, a details row bound by the inner MatchFireRowViewHolder, an about-me row, and a
 * three-column grid of the user's images. The holder fills in name, details with distance,
 * location, looking-for, love count and zodiac, and wires the love, message and favorite buttons.
 * Love and favorite taps write to the Firestore "users" and "loveFavList" collections and change
 * the matching lists on Shared.currentUser, which also decide each button's starting icon. The
 * adapter then calls notifyDataSetChanged, so getView builds every row again from fresh
 * inflations.
 */
package com.alvomex.merosathi.ui.matchProfile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.model.Zodiac
import com.alvomex.merosathi.ui.chat.ChatActivity
import com.alvomex.merosathi.ui.home.GridSpacingItemDecoration
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.imageCollection.ImageCollectionRecyclerAdapter
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

class MatchAdapter (var  context: Context,
                    var decorview: View,
                    private val inflater: LayoutInflater,
                    private var container: ViewGroup?,
                    var userToLook: MSUser,
                    var recyclerViewClickListener: RecyclerViewClickListener,
                    var matchProfileMessageInterface: MatchProfileMessageInterface ): BaseAdapter() {


    /**
     * Rows are chosen only by position in getView, so the item returned here carries no row data.
     */
    override fun getItem(position: Int): Any {
        return "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The count must match the position branches in getView, where every position from 3 up falls
     * through to the image grid.
     */
    override fun getCount(): Int {
        return 4
    }

    /**
     * A new view is inflated on every call and convertView is ignored, so each
     * notifyDataSetChanged rebuilds the holder, its listeners and the image grid from scratch.
     * Passing false keeps the inflated view detached, and the container only supplies layout
     * params.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView: View

        if (position == 0) {
            rowView = inflater.inflate(R.layout.match_first_row, container, false)
        } else if (position == 1) {
            rowView = inflater.inflate(R.layout.match_details_row, container, false)

            // The holder fills the inflated view during its init. Its own rowView field is never
            // assigned in this class, so the Elvis operator falls back to the view inflated above.
            rowView = MatchFireRowViewHolder(rowView, userToLook, decorview, context).rowView?: rowView

        } else if (position == 2) {
            rowView = inflater.inflate(R.layout.match_aboutme_row, container, false)

            setUpDetailsView(rowView)

        } else {

            rowView = inflater.inflate(R.layout.match_image_list, container, false)

            setImageCollection(rowView)

        }
        return rowView
    }

    fun setUpDetailsView(rowView: View) {
        var aboutMeTextView: TextView = rowView.findViewById<TextView>(R.id.aboutMe_textview)
        aboutMeTextView.text = getAboutMeText(userToLook)
    }

    /**
     * "About Me:" is nine characters, so spans 0 to 9 gray and bold only the label. A null user or
     * aboutMe is joined by string concatenation as the text "null".
     */
    fun getAboutMeText(user: MSUser?): SpannableString {
        val aboutme = "About Me: \n" + user?.aboutMe
        val styledAboutMe = SpannableString(aboutme)
        styledAboutMe.setSpan(ForegroundColorSpan(Color.DKGRAY), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styledAboutMe.setSpan(StyleSpan(Typeface.BOLD), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        return styledAboutMe
    }


    fun setImageCollection(rowView: View) {
        var recyclerView: RecyclerView = rowView.findViewById<RecyclerView>(R.id.image_recyler_view)
        // Each grid is attached to a freshly inflated RecyclerView, so the decoration added below
        // is never stacked on an earlier one.
        recyclerView.layoutManager = GridLayoutManager(context, 3)
        recyclerView.adapter = ImageCollectionRecyclerAdapter(userToLook.imageUrls, context,
            recyclerViewClickListener)
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, 20, false))

    }



    /**
     * The sources are tried in order: an in-memory bitmap, then a URL loaded by Glide with the
     * application context, then a random gradient.
     */
    fun setImageForUser(imageView: ImageView, user: MSUser) {
        when {
            user.profileImage != null -> {
                imageView.setImageBitmap(user.profileImage)
            }
            user.profileImageUrl != "" -> MeroSathiApplication.getContext().let {
                Glide.with(it).load(user.profileImageUrl).into(imageView) }
            else -> {
                setGradientForUser(imageView, user)
            }
        }
    }

    /**
     * Each channel is drawn from 0..255 inclusive. The pair is stored on the model, so later calls
     * for the same user reuse the same two colors.
     */
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        val r = { (0..255).random() }
        if (model.colorIntarray == null) {
            model.colorIntarray = intArrayOf(Color.rgb(r(), r(), r()), Color.rgb(r(), r(), r()))
        }
        val gradient = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray)
        imageView.setImageDrawable(gradient)
    }

    /**
     * The timestamp is taken in seconds, and 0.0 means unset and gives an empty string. For
     * example, 1,700,000,000.0 becomes 1.7e12 ms. Times older than a week show as a date rather
     * than a relative phrase, and the finest unit shown is a minute.
     */
    fun changeTimeStanpToReadableString(timestamp: Double) : String {

        if (timestamp == 0.0) {
            return ""
        }

        val timestampMillis = timestamp * 1000
        val context = MeroSathiApplication.getContext()

        return DateUtils.getRelativeDateTimeString(
            context,
            timestampMillis.toLong(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.WEEK_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()

    }

    /**
     * Being an inner class, the holder can read userToLook, matchProfileMessageInterface and
     * notifyDataSetChanged from the adapter. Its constructor parameters shadow the adapter's and
     * are copied into the holder's own fields during init.
     */
    inner class MatchFireRowViewHolder(private val view: View, user: MSUser?, decorview: View, context: Context): RecyclerView.ViewHolder(view) {
        var rowView: View? = null
        lateinit var name: TextView
        lateinit var details: TextView
        lateinit var address: TextView
        lateinit var lookingFor: TextView
        lateinit var loveCountTextView: TextView

        var zodiacTextView: TextView? = null
        var zodiacImageView: ImageView? = null

        lateinit var loveButton: FloatingActionButton
        lateinit var messageButton: FloatingActionButton
        lateinit var favoriteButton: FloatingActionButton

        lateinit var decorview: View

        lateinit var context: Context

        var user: MSUser? = null


        /**
         * setMSUserDetails runs last because setImageForZodiac reads the lateinit context, which
         * throws if it is read before assignment. The click listeners set up earlier only read
         * context when tapped, after init has finished.
         */
        init {
            loveCountTextView = view.findViewById<TextView>(R.id.love_count_textview)
            name = view.findViewById<TextView>(R.id.name_textview)
            details = view.findViewById<TextView>(R.id.userdetails_textview)
            address = view.findViewById<TextView>(R.id.address_textview)
            lookingFor = view.findViewById<TextView>(R.id.lookingFor_textview)

            zodiacTextView = view.findViewById<TextView>(R.id.zodiac_textview)
            zodiacImageView = view.findViewById(R.id.zodiacImageView)

            setUpButtons()

            this.decorview = decorview
            this.context = context
            this.user = user

            setMSUserDetails(user)
        }

        fun setUpButtons() {
            loveButton = view.findViewById<View>(R.id.love_button) as FloatingActionButton
            // There is no else branch, because a freshly inflated button already shows the
            // layout's default icon.
            if (Shared.currentUser.lovedUserList.contains(userToLook.id)) {
                loveButton.setImageResource(R.drawable.ic_love_clicked)
            }

            loveButton.setOnClickListener {
                val myUserId = Shared.currentUser.id
                val userToLookId = userToLook.id

                // An empty id on either side stops the tap before any Firestore document path is
                // built.
                if (userToLookId.isEmpty() || myUserId.isEmpty()) {
                    return@setOnClickListener
                }

                val db = FirebaseFirestore.getInstance()
                val userRef = db.collection("users").document(userToLookId)
                val myLovedRef = db.collection("loveFavList").document(myUserId)
                val userLovedMeRef = db.collection("loveFavList").document(userToLookId)

                // Membership in lovedUserList picks the direction of the toggle. The writes are
                // not awaited, and the local count and lists change straight away so the rebuilt
                // row shows the new state. For example, a count of 5 becomes 6 in both Firestore
                // (an atomic increment) and locally. arrayUnion adds an id only if it is absent.
                if (Shared.currentUser.lovedUserList.contains(userToLook.id)) {
                    userRef.update("loveCount", FieldValue.increment(-1.0))
                    userToLook.loveCount -= 1
                    userLovedMeRef.update("lovedMe", FieldValue.arrayRemove(myUserId))
                    myLovedRef.update("loved", FieldValue.arrayRemove(userToLookId))
                    Shared.currentUser.lovedUserList.remove(userToLook.id)
                    Shared.currentUser.lovedMSUsersList.removeIf { it.id == userToLook.id }

                    loveButton.setImageResource(R.drawable.ic_love_unclicked)
                } else {
                    userRef.update("loveCount", FieldValue.increment(1.0))
                    userToLook.loveCount += 1
                    userLovedMeRef.update("lovedMe", FieldValue.arrayUnion(myUserId))
                    myLovedRef.update("loved", FieldValue.arrayUnion(userToLookId))
                    Shared.currentUser.lovedUserList.add(userToLook.id)
                    Shared.currentUser.lovedMSUsersList.add(userToLook)
                    loveButton.setImageResource(R.drawable.ic_love_clicked)
                }
                notifyDataSetChanged()
            }

            messageButton = view.findViewById<View>(R.id.message_button) as FloatingActionButton
            // Admin profiles get a hidden message button with no listener, and INVISIBLE still
            // keeps its layout space.
            if (userToLook.admin){
                messageButton.visibility = View.INVISIBLE
            }
            else {
                messageButton.setOnClickListener {
                    if (userToLook.id.isNotEmpty()) {
                        // The chat screen gets the partner's id and a tag naming this screen as
                        // its source, and the interface is told only after startActivity has been
                        // called.
                        val intent = Intent(context, ChatActivity::class.java).apply {
                            putExtra("partnerUserId", userToLook.id)
                            putExtra("activityContext", "MatchProfile")
                        }
                        context.startActivity(intent)
                        matchProfileMessageInterface.messageClicked()
                    }
                }
            }

            favoriteButton = view.findViewById<View>(R.id.favorite_button) as FloatingActionButton
            // The favorite toggle mirrors the love toggle without any counter. The icon here shows
            // the state held in Shared.currentUser.favoritedList.
            if (Shared.currentUser.favoritedList.contains(userToLook.id)) {
                favoriteButton.setImageResource(R.drawable.ic_fav_clicked)
            }


            /**
             * Favorite Button Configuration.
             */
            favoriteButton.setOnClickListener {

                val myUserId = Shared.currentUser.id
                val userToLookId = userToLook.id

                // Both ids must be non-empty, or the tap does nothing.
                if (myUserId.isNotEmpty() && userToLookId.isNotEmpty()) {

                    val db = FirebaseFirestore.getInstance()
                    val myFavRef = db.collection("loveFavList").document(myUserId)
                    val userFavByMeRef = db.collection("loveFavList").document(userToLookId)

                    if (Shared.currentUser.favoritedList.contains(userToLook.id)) {
                        userFavByMeRef.update("favBy", FieldValue.arrayRemove(myUserId))
                        myFavRef.update("favorites", FieldValue.arrayRemove(userToLookId))
                        Shared.currentUser.favoritedMSUsersList.removeIf {userToLook.id == it.id }
                        Shared.currentUser.favoritedList.remove(userToLook.id)
                        favoriteButton.setImageResource(R.drawable.ic_fav_unclicked)
                    } else {
                        userFavByMeRef.update("favBy", FieldValue.arrayUnion(myUserId))
                        myFavRef.update("favorites", FieldValue.arrayUnion(userToLookId))
                        Shared.currentUser.favoritedList.add(userToLook.id)
                        Shared.currentUser.favoritedMSUsersList.add(userToLook)
                        favoriteButton.setImageResource(R.drawable.ic_fav_clicked)
                    }


                    notifyDataSetChanged()

                }
            }
        }

        /*
        Set Cell contents for Firebase Users
         */

        internal fun setMSUserDetails(user: MSUser?) {
            // A null user leaves every view as it was inflated.
            if (user == null) {
                return
            }
            name.setTextColor(Color.DKGRAY)
            name.text = user.firstName + " " + user.lastName
            var details = ""
            // The details are built from the parts present. For example, sex "Female", age 28 and
            // profession "Nurse" give "F, 28, Nurse", boldLength is 12, and only the appended
            // distance such as ", 5 km" is bolded.
            details += if (user.sex.isNotEmpty()) "${user.sex[0]}, " else ""
            details += if (user.getAgeFromDOB() > 0) "${user.getAgeFromDOB()}" else ""
            details += if (user.profession != "") ", ${user.profession}" else ""

            var boldLength = details.length
            details += getDistance(user)

            var styledDetails = SpannableString(details)
            styledDetails.setSpan(StyleSpan(Typeface.BOLD), boldLength, details.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            this.details.text = styledDetails

            // With no city, whether null or empty, only the country is shown.
            if (user.city != null && user.city != "") {
                this.address.text = user.city + ", " + user.country
            } else {
                this.address.text = user.country
            }

            var text = "Looking for: " + user.lookingFor
            var styledLookingFor = SpannableString(text)
            // "Looking for:" is twelve characters, so only the label is gray and bold.
            styledLookingFor.setSpan(ForegroundColorSpan(Color.DKGRAY), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            styledLookingFor.setSpan(StyleSpan(Typeface.BOLD), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            this.lookingFor.text = styledLookingFor
            this.loveCountTextView.text = user.loveCount.toInt().toString()

            // Zodiac text and image are shown only when a title exists, and otherwise keep their
            // inflated visibility.
            if (user.zodiac.title.isNotEmpty()) {
                var text = "Zodiac: " + user.zodiac.title.capitalize()
                var styledZodiac = SpannableString(text)
                // "Zodiac:" is seven characters, so only the label is styled.
                styledZodiac.setSpan(ForegroundColorSpan(Color.DKGRAY), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                styledZodiac.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                this.zodiacTextView?.text = styledZodiac
                zodiacTextView?.visibility = View.VISIBLE
                setImageForZodiac(zodiacImageView, user.zodiac)
            }
        }

        fun setImageForZodiac(imageView: ImageView?, zodiac: Zodiac) {
            // Zodiac number 0 means no sign, so the image view is left untouched.
            if (zodiac.number == 0) {
                return
            }
            if (context.resources == null) {
                return
            }
            imageView?.setImageBitmap(zodiac.getImage(context.resources))
            imageView?.visibility = View.VISIBLE
        }

        private fun getDistance(user: MSUser?): String {
            if (user == null) { return "" }
            // A position of exactly 0.0, 0.0 is treated as unknown for either user, which gives no
            // distance suffix.
            if (Shared.currentUser.latitude == 0.0 && Shared.currentUser.longitude == 0.0) {
                return ""
            }
            if (user.latitude == 0.0 && user.longitude == 0.0) {
                return ""
            }

            var myLocation = Location("")
            myLocation.latitude = Shared.currentUser.latitude
            myLocation.longitude = Shared.currentUser.longitude

            var userLocation = Location("")
            userLocation.latitude = user.latitude
            userLocation.longitude = user.longitude

            // distanceTo returns meters as a Float, and both units are truncated, not rounded. For
            // example, 12,500 m becomes 7 miles (7.77) when the current user's country is exactly
            // "United States", and 12 km otherwise.
            val distanceInMeters = myLocation.distanceTo(userLocation)
            if (Shared.currentUser.country == "United States") {
                val distanceInMiles = distanceInMeters * 0.000621371
                return ", ${distanceInMiles.toFloat().toInt()} miles"
            }
            val distanceInKM = distanceInMeters / 1000
            return ", ${distanceInKM.toInt()} km"
        }

    }
}
