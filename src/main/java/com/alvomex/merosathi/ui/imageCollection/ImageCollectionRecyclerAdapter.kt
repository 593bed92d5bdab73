/*
 * Binds a list of image URLs to thumbnail cells, and Glide loads each position's URL into its
 * cell. Every holder gets the one click listener passed in here. A null list counts as empty, so
 * no cells are shown.
 */
package com.alvomex.merosathi.ui.imageCollection

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R
import com.alvomex.merosathi.ui.home.RecyclerViewClickListener
import com.bumptech.glide.Glide

class ImageCollectionRecyclerAdapter(var imageUrlArray: List<String>?, var context: Context, var recyclerViewClickListener: RecyclerViewClickListener
):
        RecyclerView.Adapter<ImageCellViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageCellViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.image_cell, parent, false)
        return ImageCellViewHolder(view,recyclerViewClickListener)

    }

    override fun onBindViewHolder(holder: ImageCellViewHolder, position: Int) {
        if (imageUrlArray == null) return
        var url = imageUrlArray!![position]

        // Glide uses the context from MeroSathiApplication, not the one passed to this adapter. If
        // that context is null, the cell is left without an image.
        val context = MeroSathiApplication.getContext()
        context?.let {
            Glide.with(it)
                .load(url)
                .into(holder.cellImageView);
        }

    }


    override fun getItemCount(): Int {
        return imageUrlArray?.size ?: 0

    }
}
