/*
 * Holds one thumbnail cell and passes taps on it to the shared listener. The listener gets the
 * cell's image view and its adapter position, so it can tell which image was tapped.
 */
package com.alvomex.merosathi.ui.imageCollection

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener

class ImageCellViewHolder(private val view: View, var recyclerViewClickListener: RecyclerViewClickListener) :
    RecyclerView.ViewHolder(view),  View.OnClickListener {

    var cellImageView: ImageView

    init {
        this.cellImageView = view.findViewById(R.id.cell_imageView)
        view.setOnClickListener(this)
    }
    override fun onClick(v: View?) {

        v?.let { recyclerViewClickListener.recyclerViewListClicked(cellImageView, getAdapterPosition()) }

    }
}
