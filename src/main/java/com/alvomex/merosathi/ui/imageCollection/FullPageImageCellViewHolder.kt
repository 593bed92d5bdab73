/*
 * Holds the image view of one full-page cell. It is looked up once, when the holder is made, so
 * each bind can load straight into it.
 */
package com.alvomex.merosathi.ui.imageCollection

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.alvomex.merosathi.R

class FullPageImageCellViewHolder(private val view: View) : RecyclerView.ViewHolder(view){

    lateinit var cellImageView: ImageView

    init {
        this.cellImageView = view.findViewById(R.id.full_page_cell_imageView)
    }
}
