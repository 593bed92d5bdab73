/*
 * Feeds user rows to a ListView from two lists. users is the source list passed in, and
 * usersFullCopy holds the rows actually shown. Count, getCurrentList and getView all read
 * usersFullCopy. The filter always reads users and replaces the contents of usersFullCopy, so
 * narrowing a search never loses entries. Each row shows the user's name, short details, location,
 * and an image that comes from a bitmap, a URL or a generated gradient.
 */
package com.alvomex.merosathi.ui.loves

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

class LoveListAdapter(
        private val inflater: LayoutInflater,
        private val container: ViewGroup?,
        users: MutableList<MSUser>
        ): BaseAdapter(), Filterable {
    /**
     * This is the caller's list object, not a copy, so outside edits appear here. They are not
     * shown until updateUsersList or the filter rebuilds usersFullCopy.
     */
    private val users:MutableList<MSUser> = users
    private var usersFullCopy:MutableList<MSUser> = ArrayList()
    init {
        usersFullCopy.addAll(users)
    }

    /**
     * The count follows the shown list, so after filtering it equals the number of matches.
     */
    override fun getCount(): Int {
        return usersFullCopy.size
    }

    override fun getItem(position: Int): Any {
        return "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * This returns the live shown list, not a copy; the activity indexes it by tapped position.
     */
    fun getCurrentList(): MutableList<MSUser> {
        return usersFullCopy
    }

    /**
     * This drops any active filter by re-copying every source user. It does not call
     * notifyDataSetChanged itself.
     */
    fun updateUsersList() {
        usersFullCopy.clear()
        usersFullCopy.addAll(this.users)
    }


    /**
     * A new row is inflated on each call. The position check leaves the row blank if the shown
     * list has shrunk.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView = inflater.inflate(R.layout.favorites_love_row, container, false)
        val viewHolder = LoveMSUserViewHolder(rowView)
        if(position < usersFullCopy.size){
            val newuser = usersFullCopy.get(position)
            viewHolder.setMSUserDetails(newuser)
        }
        return rowView
    }

    private inner class LoveMSUserViewHolder(private val view: View) : RecyclerView.ViewHolder(view){
        internal fun setMSUserDetails(user: MSUser) {

            val profileImageView : ImageView = view.findViewById(R.id.profile_imageview)
            val nameTextView : TextView = view.findViewById(R.id.name_textview)
            val addressTextView : TextView = view.findViewById(R.id.address_textview)
            val detailsTextView : TextView = view.findViewById(R.id.userdetails_textview)

            nameTextView.text = user.firstName + " " + user.lastName

            // Sex contributes only its first letter. Age is left out when it is 0 or less, or when
            // hideAge is set. For example, sex "Male", age 30 and profession "Teacher" give "M,
            // 30, Teacher", or "M, Teacher" when age is hidden.
            var startingDetails = ""
            if(user.sex.length > 0) {
                startingDetails = "" + user.sex[0] + ", "
            }
            var midDetails = ""
            if(user.getAgeFromDOB() > 0) {
                midDetails = "" + user.getAgeFromDOB() + ", "
            }
            var endingDetails = "" + user.profession
            if(user.hideAge) {
                detailsTextView.text = startingDetails + endingDetails
            }else {
                detailsTextView.text = startingDetails + midDetails + endingDetails
            }
            // An empty city shows only the country; otherwise the city and country are joined with
            // ", ".
            if(user.city == "") {
                addressTextView.text = user.country
            }else {
                addressTextView.text = "" + user.city + ", " + user.country
            }

            setImageForUser(profileImageView, user)

        }
    }



    /**
     * A null or empty query restores every user. Otherwise the query is lowercased and trimmed,
     * then matched as a substring of the first name only. For example, " Ab " becomes "ab", which
     * matches "Abel" but never a last name.
     */
    private val loveFilter: Filter = object: Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults? {
            val filteredUserList:MutableList<MSUser> = ArrayList()
            if(constraint == null || constraint.length == 0) {
                filteredUserList.addAll(users)
            }else {
                val filterPattern = constraint?.toString()?.lowercase(Locale.getDefault())?.trim()
                filteredUserList.clear();
                for(user in users) {
                    if(user.firstName.lowercase(Locale.getDefault()).contains(filterPattern ?: "")) {
                        Log.d("Pattern", filterPattern ?: "")
                        Log.d("Names", user.firstName.lowercase(Locale.getDefault()))
                        filteredUserList.add(user)
                    }
                }
            }
            val filteredResults = FilterResults()
            filteredResults.values = filteredUserList
            return filteredResults
        }

        // The shown list is replaced in place and the view is notified. Null results, or values
        // that are not a user list, leave the display unchanged.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            if(results == null) {
                return
            }
            val filteredListItem = results.values as? MutableList<MSUser>
            if(filteredListItem != null) {
                usersFullCopy.clear()
                usersFullCopy.addAll(filteredListItem)
                notifyDataSetChanged()
            }
        }

    }
    override fun getFilter(): Filter {
        return loveFilter;
    }


    /**
     * The image comes from the first available source: an in-memory bitmap, then a Glide load of
     * the URL using the application context, then a gradient. An empty URL or a null context falls
     * through to the gradient.
     */
    fun setImageForUser(imageView: ImageView, user: MSUser) {

        if (user.profileImage != null) {
            imageView.setImageBitmap(user.profileImage)
        } else {

            val context = MeroSathiApplication.getContext()
            if(user.profileImageUrl != "" && context != null) {
                Glide.with(context)
                        .load(user.profileImageUrl)
                        .into(imageView)
            }  else {

                setGradientForUser(imageView, user)

            }

        }
    }

    /**
     * Two random colours are made once and stored on the user object. Later rebinds of the same
     * object therefore draw the same top-to-bottom gradient.
     */
    fun setGradientForUser(imageView: ImageView, model: MSUser) {

        if (model.colorIntarray == null) {
            model.colorIntarray = intArrayOf(Color.rgb((0..255).random(), (0..255).random(), (0..255).random()), Color.rgb((0..255).random(), (0..255).random(), (0..255).random()))
        }

        imageView.setImageDrawable(GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray))
    }


}
