/*
 * Supplies the pages of a sideways, full-screen image viewer. Each page inflates the full-page
 * cell layout, and Glide loads the URL at that position into the holder's image view. There is one
 * page per URL in the array given here.
 */
package com.alvomex.merosathi.ui.imageCollection

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R
import com.bumptech.glide.Glide

class FullImageCollectionAdapter(
    private val inflater: LayoutInflater,
    private var container: ViewGroup?,
    private var imageUrlArray: Array<String>,
    private var context: Context
) :
    RecyclerView.Adapter<FullPageImageCellViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FullPageImageCellViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.full_page_image_cell, parent, false)
        return FullPageImageCellViewHolder(view)
    }

    override fun onBindViewHolder(holder: FullPageImageCellViewHolder, position: Int) {
        // An image is loaded only for a position inside the array. Because the item count equals
        // the array size, every position the list binds passes this check.
        if (position < imageUrlArray.size){
            Glide.with(context)
                .load(imageUrlArray.get(position))
                .into(holder.cellImageView);
        }

    }


    override fun getItemCount(): Int {
        return imageUrlArray.size
    }
}
