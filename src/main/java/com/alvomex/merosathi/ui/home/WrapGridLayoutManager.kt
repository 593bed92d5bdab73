package com.alvomex.merosathi.ui.home

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The home grid's layout manager. The grid reads Shared.currentUser.homeFetchedUsers live, so a
 * layout pass can meet a list that changed since the last notify; such a pass is skipped instead
 * of crashing, and the pending notify lays the grid out again.
 */
class WrapGridLayoutManager(context: Context?, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // RecyclerView's "Inconsistency detected" error
        }
    }
}
