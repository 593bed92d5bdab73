/*
 * Supplies the rows for LibrariesActivity's list, one per entry in the top-level librariesList.
 * getView inflates a fresh libraries_row on every call without reusing convertView and writes the
 * library name with a bullet in front. getCount ties the row count to the array size, and
 * getItemId is simply the position.
 */
package com.alvomex.merosathi.ui.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.alvomex.merosathi.R

class LibrariesAdapter(private val inflater: LayoutInflater,private val container: ViewGroup?, private val context: Context?): BaseAdapter()  {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView: View = inflater.inflate(R.layout.libraries_row,container,false)
        val titleTextField = rowView.findViewById<TextView>(R.id.settings_title_textview)
        // Prefixes a bullet character, so position 0 shows "• Firebase/Auth".
        titleTextField.text = "\u2022 ${librariesList[position]}"

        return rowView
    }

    override fun getCount(): Int {
        return (librariesList.size)
    }

    override fun getItem(position: Int): Any {
        // Returns the same string for every position; the click handling in LibrariesActivity
        // works from the position instead.
        return  "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
