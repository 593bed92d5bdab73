/*
 * Fills a list of user rows and narrows it by a first-name search. The list passed in (users) is
 * the source and is left unchanged. usersFullCopy holds the rows actually shown, so getCount and
 * getView read from it, the filter replaces it with its matches, and updateUsersList refills it
 * from users. Each row is filled by an inner holder that formats the name, a short details line
 * and the address. The image is set from a cached bitmap, a Glide download or a random two-colour
 * gradient stored on the user.
 */
package com.alvomex.merosathi.ui.favorites

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.bumptech.glide.Glide

import java.util.Locale

class FavoriteAdapter(
    private val inflater: LayoutInflater,
    private val container: ViewGroup?,
    users: List<MSUser>
) : BaseAdapter(), Filterable{
    /**
     * The source list; the filter searches this one, not the displayed rows.
     */
    private var users = users
    /**
     * Starts as a copy of users and is replaced by filter results or by updateUsersList.
     */
    private var usersFullCopy : MutableList<MSUser> = mutableListOf()

    init {
        usersFullCopy.addAll(users)
    }
    /**
     * Returns the displayed rows, so after filtering it holds only the matches.
     */
    fun getCurrentList() : List<MSUser>{
        return usersFullCopy
    }

    /**
     * Example: after a filter leaves 2 of 10 users, this restores all 10. It does not call
     * notifyDataSetChanged, so the caller must redraw.
     */
    fun updateUsersList()
    {
        usersFullCopy.clear()
        usersFullCopy.addAll(users)
    }

    override fun getCount(): Int {
        return usersFullCopy.size
    }

    override fun getItem(position: Int): Any {
        return "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Inflates a fresh row on every call, ignoring convertView. Attach is false, so the
        // container only supplies layout params.
        val view : View = inflater.inflate(R.layout.favorites_love_row, container, false)
        val viewholder = FavoriteMSUserViewHolder(view)

        // A position past the displayed rows yields an unfilled row.
        if (position < usersFullCopy.size) {
            val model = usersFullCopy[position]
            viewholder.setMSUserDetails(model)
        }
        return view
    }

    /**
     * Wraps the row view only to hold it; the adapter itself is a BaseAdapter and never binds
     * through RecyclerView.
     */
    private inner class FavoriteMSUserViewHolder(private val view : View): RecyclerView.ViewHolder(view) {

        internal fun setMSUserDetails(model: MSUser) {

            val imageView = view.findViewById<ImageView>(R.id.profile_imageview)
            val nameView = view.findViewById<TextView>(R.id.name_textview)
            val addressView = view.findViewById<TextView>(R.id.address_textview)
            val userDetailsView = view.findViewById<TextView>(R.id.userdetails_textview)

            // Name
            nameView.setText(model.firstName + " " +model.lastName)

            // User details view
            var sexText = ""
            if (model.sex.isNotEmpty())
                // Keeps only the first character, e.g. "Female" becomes "F, ".
                sexText = model.sex[0].toString() + ", "

            var ageText = ""
            // An age of 0 or below is left out. With age 28, "F, 28, Engineer" is shown, or "F,
            // Engineer" when hideAge is set.
            if (model.getAgeFromDOB() > 0)
                ageText = model.getAgeFromDOB().toString() + ", "

            val detailsText = if (model.hideAge)
                sexText
            else
                sexText + ageText

            userDetailsView.setText(detailsText + model.profession)

            // Address text
            var addressText: String = if (model.city == "") {
                model.country
            } else {
                model.city + ", " + model.country
            }
            // An empty city shows the country alone; otherwise it shows "city, country".
            addressView.setText(addressText)

            // Set image
            setImageForUser(imageView, model)
        }
    }

    fun setImageForUser(imageView: ImageView, user: MSUser) {
        // Records whether a bitmap or download was used; if neither was, the gradient is drawn
        // instead.
        var haveImage = false
        if (user.profileImage != null) {
            // A bitmap already held on the user takes precedence over its URL.
            imageView.setImageBitmap(user.profileImage)
            haveImage = true
        }
        else {
            // Load image asynchronously from web
            val context = MeroSathiApplication.getContext()

            // Glide needs a context; a missing context or empty URL falls through to the gradient.
            if (user.profileImageUrl != "" && context != null) {
                // Download the image and set it
                val imgRef = Glide.with(context)
                    .load(user.profileImageUrl)
                imgRef.into(imageView)
                haveImage = true
            }
        }

        if (!haveImage) {
            setGradientForUser(imageView, user)
        }
    }

    // Set a gradient image for users without a profile picture
    fun setGradientForUser(imageView: ImageView, model: MSUser) {
        // Create random colors if not available
        if (model.colorIntarray == null) {
            // Colours are picked once and stored on the user, so later redraws of the same user
            // reuse the same gradient.
            val color1 = Color.rgb((0..255).random(), (0..255).random(), (0..255).random())
            val color2 = Color.rgb((0..255).random(), (0..255).random(), (0..255).random())
            model.colorIntarray = intArrayOf(color1, color2)
        }

        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            model.colorIntarray)

        imageView.setImageDrawable(gradient)
    }

    override fun getFilter(): Filter {
        return favoriteFilter
    }

    private val favoriteFilter = object : Filter() {
        // Runs on the Filter's worker thread. A null or empty constraint returns every user.
        // Otherwise it matches first names case-insensitively in the default locale against the
        // trimmed pattern, e.g. " AN" matches "Anita" and "Dan".
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filteredList: MutableList<MSUser> = mutableListOf()
            if(constraint == null || constraint.isEmpty()) {
                filteredList.addAll(users)
            } else {
                val pattern = constraint.toString().lowercase(Locale.getDefault()).trim()
                filteredList.clear()
                for(user in users) {
                    if (user.firstName.lowercase(Locale.getDefault()).contains(pattern)) {
                        Log.d("Pattern",pattern)
                        Log.d("Names",user.firstName.lowercase(Locale.getDefault()))
                        filteredList.add(user)
                    }
                }
            }
            val filterResult = FilterResults()
            filterResult.values = filteredList
            return filterResult
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Runs on the UI thread, replacing the displayed rows and redrawing. The type check
            // also skips null results.
            if (results?.values is MutableList<*>) {
                val tempMSUserList = results.values as MutableList<MSUser>

                usersFullCopy.clear()
                usersFullCopy.addAll(tempMSUserList)
                notifyDataSetChanged()
            }
        }
    }
}
