/*
 * Holds a grid cell's image view and text view. It forwards clicks on the whole cell to the given
 * listener, together with the holder's current adapter position.
 */
package com.alvomex.merosathi.ui.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvomex.merosathi.R

class UserCellViewHolder(private val view: View,
                         private var itemListener: RecyclerViewClickListener
): RecyclerView.ViewHolder(view), View.OnClickListener {
    var userCellImage: ImageView = view.findViewById(R.id.user_cell_image)
    var userCellDetail: TextView = view.findViewById(R.id.user_cell_detail)

    init {
        view.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == null) return
        // adapterPosition can be RecyclerView.NO_POSITION, which is -1, and it is passed on
        // unchanged.
        itemListener.recyclerViewListClicked(v, this.adapterPosition)
    }

}
