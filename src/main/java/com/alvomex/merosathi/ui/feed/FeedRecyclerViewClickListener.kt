/*
 * Callbacks for taps in a feed cell, each given the adapter position.
 */
package com.alvomex.merosathi.ui.feed

interface FeedRecyclerViewClickListener {
    fun roseTapped(position: Int)
    fun fireTapped(position: Int)
    fun captionTapped(position: Int)
    fun userTapped(position: Int)
}
