/*
 * Feeds the home grid from Shared.currentUser.homeFetchedUsers, which sets both the item count and
 * the user shown at each position. Each cell shows the first name with the first character of sex.
 * Its image comes, in order of preference, from an in-memory bitmap, the profile URL through
 * Glide, or a two-color gradient kept on the user model.
 */
package com.alvomex.merosathi.ui.home

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.model.MSUser
import com.alvomex.merosathi.model.Shared
import com.bumptech.glide.Glide

class HomeUserGridAdapter(inflater: LayoutInflater, container: ViewGroup?,
                          var itemListener: RecyclerViewClickListener) : RecyclerView.Adapter<UserCellViewHolder>() {

    override fun onBindViewHolder(holder: UserCellViewHolder, position: Int) {

        val users = Shared.currentUser.homeFetchedUsers
        // A position at or past the list end binds nothing and leaves the cell showing what it had
        // before.
        if (position >= users.size) return
        val model = users?.get(position)
        if (model != null) {
            // For example, sex "male" gives "Sam, m", while an empty sex leaves "Sam, ".
            val sex = if (model.sex.length > 0) model.sex[0].toString() else ""
            holder.userCellDetail.text = model.firstName + ", " + sex
            // Image order: bitmap in memory first, then the URL through Glide, then a gradient. A
            // load still pending for the cell's previous user is cleared first.
            MeroSathiApplication.context.let { Glide.with(it).clear(holder.userCellImage) }
            var profImage = model.profileImage
            if (profImage != null) {
                holder.userCellImage.setImageBitmap(profImage)
            } else {
                if (model.profileImageUrl != "")
                {
                    val context = MeroSathiApplication.context

                    // The thumbnail request loads a quarter-size version first and shows it until
                    // the full image arrives.
                    Glide.with(context)
                        .load(model.profileImageUrl)
                        .thumbnail(0.25f)
                        .into(holder.userCellImage)

                }
                else
                {
                    setGradientForUser(holder, model)
                }
            }
        }
    }

    /**
     * Colors are drawn once per user and stored on the model, so rebinding the same user shows the
     * same gradient. Each color channel ranges from 0 to 255 inclusive.
     */
    fun setGradientForUser(holder: UserCellViewHolder, model: MSUser) {
        if (model.colorIntarray == null) {
            val colorRange = 0..255
            val color1 = Color.rgb(colorRange.random(), colorRange.random(), colorRange.random())
            val color2 = Color.rgb(colorRange.random(), colorRange.random(), colorRange.random())
            val colorArray = intArrayOf(color1, color2)
            model.colorIntarray = colorArray
        }
        val gd = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, model.colorIntarray)
        holder.userCellImage.setImageDrawable(gd)
    }

    override fun getItemCount(): Int {
        return Shared.currentUser.homeFetchedUsers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserCellViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.home_user_cell, parent, false)
        return UserCellViewHolder(view, itemListener)
    }

    /**
     * The id equals the position, so it names a slot in the grid rather than a particular user.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
