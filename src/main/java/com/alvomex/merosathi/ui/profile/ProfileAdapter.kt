/*
 * Builds a profile screen as a fixed list of four rows, each inflated from its own layout: a
 * header, the user's details, an about-me block and a three-column image grid. Most row content
 * comes from the shared current user. Clicks on images and the love icon go to the supplied
 * RecyclerViewClickListener, and the horoscope button goes to the ZodiacInterface. The inner view
 * holder fills the details row as soon as it is built. A user's profile image is chosen in a fixed
 * order: a loaded bitmap, then a URL, then a random gradient.
 */
package com.alvomex.merosathi.ui.profile

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.alvomex.merosathi.ui.home.GridSpacingItemDecoration
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.alvomex.merosathi.ui.imageCollection.ImageCollectionRecyclerAdapter
import com.alvomex.merosathi.ui.messages.ZodiacInterface
import com.bumptech.glide.Glide

/**
 * The container is only passed as the inflation parent, and the row is never attached to it. The
 * context is only used to read resources for the zodiac image.
 */
class ProfileAdapter(private val inflater: LayoutInflater, private var container: ViewGroup?, private var context: Context?, var recyclerViewClickListener: RecyclerViewClickListener, var zodiacInterface: ZodiacInterface): BaseAdapter() {

    /**
     * The row count is fixed: 0 is the header, 1 the details, 2 about-me, and 3 the image grid.
     */
    override fun getCount(): Int {
        return 4
    }

    /**
     * Rows are identified only by position, so the item value is a constant.
     */
    override fun getItem(position: Int): Any {
        return "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each call inflates a fresh row and ignores convertView; the annotation silences the lint
     * warning about this.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var rowView: View? = null
        when(position) {
            0 -> {
               rowView = inflater.inflate(R.layout.profile_first_row, container, false)
            }
            1 -> {
                rowView = inflater.inflate(R.layout.profile_details_row, container, false)
                // The holder's init fills every view of the row before the next line runs.
                val holder = ProfileDetailsRowViewHolder(rowView, Shared.currentUser)
                // The holder never assigns its own rowView, so this expression returns the
                // inflated view.
                rowView = holder.rowView ?: rowView
            }
            2 -> {
                rowView = inflater.inflate(R.layout.profile_aboutme_row, container, false)
                val aboutMeTextView = rowView.findViewById<TextView>(R.id.aboutMe_textview)
                aboutMeTextView.text = getAboutMeText(Shared.currentUser)
            }
            else -> {
                // Position 3, and any higher position, gets the image grid.
                rowView = inflater.inflate(R.layout.profile_image_list, container, false)
                setImageCollection(rowView)
            }
        }

        return rowView
    }

    fun getAboutMeText(user: MSUser?): SpannableString {
        val aboutMeStirng = "About Me: \n${user?.aboutMe}"
        val spannableAboutMeString = SpannableString(aboutMeStirng)
        val aboutMeLabel = ForegroundColorSpan(Color.DKGRAY)
        // Characters 0 to 9 cover exactly "About Me:", so only the label is grey and bold, not the
        // text after the line break.
        spannableAboutMeString.setSpan(aboutMeLabel, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val aboutMeTitleStyle = StyleSpan(Typeface.BOLD)
        spannableAboutMeString.setSpan(aboutMeTitleStyle, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableAboutMeString
    }

    /**
     * Wires a fresh grid into the just-inflated row. It uses the application context rather than
     * the adapter's context.
     */
    fun setImageCollection(rowView: View) {
        var imageRecyclerView = rowView.findViewById<RecyclerView>(R.id.image_recyler_view)
        val mainContext = MeroSathiApplication.getContext()
        val numberOfColumns = 3
        val gridLayoutManager = GridLayoutManager(mainContext, numberOfColumns)
        imageRecyclerView?.layoutManager = gridLayoutManager
        val imageArray = Shared.currentUser.imageUrls
        val imageAdapter = ImageCollectionRecyclerAdapter(imageArray, mainContext, recyclerViewClickListener)
        imageRecyclerView?.adapter = imageAdapter
        val spanCount = 3
        val spacing = 20
        val includeEdge = false
        // Each row is newly inflated, so the decoration is added once per RecyclerView. With
        // includeEdge false, the 20 spacing goes only between cells, not around the outer edge.
        imageRecyclerView?.addItemDecoration(GridSpacingItemDecoration(spanCount, spacing, includeEdge))
    }

    fun setImageForZodiac(imageView: ImageView?, name: String) {
        // When the current user's zodiac.number is 0 the image view is left untouched.
        if (Shared.currentUser.zodiac.number == 0) {
            return
        }
        // Without resources the zodiac bitmap cannot be built, so the view keeps its layout state.
        if (context?.resources == null) {
            return
        }
        imageView?.setImageBitmap(Shared.currentUser.zodiac.getImage(context!!.resources))
        imageView?.visibility = View.VISIBLE
    }

    /**
     * Order of precedence: a bitmap already held on the user wins, then a non-empty URL loaded
     * through Glide, then a generated gradient.
     */
    fun setImageForUser(imageView: ImageView, user: MSUser) {
        if (user.profileImage != null) {
            imageView.setImageBitmap(user.profileImage!!)
        } else if (user.profileImageUrl != "") {
            val context = MeroSathiApplication.getContext()
            if (context != null) {
                Glide.with(context)
                    .load(user.profileImageUrl)
                    .into(imageView)
            }
        } else {
            setGradientForUser(imageView, user)
        }
    }

    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        // The two random colours are stored on the user, so later calls draw the same gradient.
        // Each channel is drawn from 0 to 255 inclusive.
        if (model.colorIntarray == null) {
            val randomColor = (0..255).random()
            val randomColor2 = (0..255).random()
            model.colorIntarray = intArrayOf(Color.rgb(randomColor, randomColor2, (0..255).random()),Color.rgb((0..255).random(), (0..255).random(), (0..255).random()))
        }

        val gradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray!!)
        imageView.setImageDrawable(gradientDrawable)
    }

    /**
     * The timestamp is in seconds, and zero is treated as "no time", giving an empty string.
     */
    fun changeTimeStanpToReadableString(timestamp: Double): String {
        if (timestamp == 0.toDouble() ) {return "" }
        val mseconds = timestamp * 1000
        val context = MeroSathiApplication.getContext()
        if (context != null) {
            // For example, 1.5 becomes 1500 ms. Times within a week read as relative phrases at
            // minute resolution, while older times show an absolute date.
            return DateUtils.getRelativeDateTimeString(context, mseconds.toLong(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
        } else {
            return ""
        }
    }

    /**
     * Declared inner so it can reach the adapter's listeners and setImageForZodiac.
     */
    inner class ProfileDetailsRowViewHolder(private val view: View, user: MSUser?): RecyclerView.ViewHolder(view) {
        var rowView: View? = null
        var name: TextView? = null
        var details: TextView? = null
        var address: TextView? = null
        var lookingFor: TextView? = null
        var loveCountTextView: TextView
        var loveImageView: ImageView
        var zodiacTextView: TextView? = null
        var zodiacImageView: ImageView? = null
        var watchZodiac: Button? = null
        var user: MSUser? = null

        init {
            name = view.findViewById(R.id.name_textview)
            details = view.findViewById(R.id.userdetails_textview)
            address = view.findViewById(R.id.address_textview)
            lookingFor = view.findViewById(R.id.lookingFor_textview)
            loveCountTextView = view.findViewById(R.id.love_count_textview)
            loveImageView = view.findViewById(R.id.loveImageView)
            zodiacTextView = view.findViewById(R.id.zodiac_textview)
            zodiacImageView = view.findViewById(R.id.zodiacImageView)
            watchZodiac = view.findViewById(R.id.watch_zodiac_button)
            this.user = user
            setMSUserDetails(user)
        }

        internal fun setMSUserDetails(user: MSUser?) {
            name?.setTextColor(Color.DKGRAY)
            name?.setText("${user?.firstName} ${user?.lastName}")
            details?.setText("${user?.sex}, ${user?.profession}")
            // When the city is null or empty only the country is shown; otherwise it is "city,
            // country".
            if (user?.city == null || user.city == "") {
                address?.setText(user?.country)
            } else {
                address?.setText("${user.city}, ${user.country}")
            }

            val lookingForStr = "Looking for: ${user?.lookingFor}"
            val spannableLookingForString = SpannableString(lookingForStr)
            val labelColor = ForegroundColorSpan(Color.DKGRAY)
            // Characters 0 to 12 are exactly "Looking for:", so only the label is styled.
            spannableLookingForString.setSpan(labelColor, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val boldStyle = StyleSpan(Typeface.BOLD)
            spannableLookingForString.setSpan(boldStyle, 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            lookingFor?.setText(spannableLookingForString)

            // The zodiac text, image and button stay in their layout state unless the user has a
            // non-empty zodiac title.
            if (user != null && user.zodiac.title.length > 0) {
                val zodiacString = "Zodiac: ${user.zodiac.title.capitalize()}"
                val spannableZodiacString = SpannableString(zodiacString)
                val zodiacLabelColor = ForegroundColorSpan(Color.DKGRAY)
                // Characters 0 to 7 cover "Zodiac:".
                spannableZodiacString.setSpan(zodiacLabelColor, 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannableZodiacString.setSpan(StyleSpan(Typeface.BOLD), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                zodiacTextView?.setText(spannableZodiacString)
                zodiacTextView?.visibility = View.VISIBLE

                setImageForZodiac(zodiacImageView, user.zodiac.title)
                watchZodiac?.visibility = View.VISIBLE
                watchZodiac?.setText("Love Horoscope For Today")
                watchZodiac?.setOnClickListener {
                    zodiacInterface.watchZodiacButtonClicked()
                }
            }

            // The count is shown as a whole number, because the fraction is dropped by toInt.
            loveCountTextView.setText(user?.loveCount?.toInt().toString())
            loveImageView.setOnClickListener {
                // Uses -1 as the position, not an index into the image grid.
                recyclerViewClickListener.recyclerViewListClicked(loveImageView, -1)
            }
            
        }




    }

}
