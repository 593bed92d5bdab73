/*
 * Receives the clicked cell view and its adapter position from grid cells.
 */
package com.alvomex.merosathi.ui.home

import android.view.View

interface RecyclerViewClickListener {
    fun recyclerViewListClicked(v: View, position: Int)
}
