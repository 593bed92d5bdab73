/*
 * Draws the settings rows from the shared titleArray and picks a layout by position: section
 * headers at 0 and 4, a specially styled logout row at 6, and a standard icon row for the rest.
 * The standard row becomes an on/off toggle when its label is the snowfall entry, and that toggle
 * reads and writes one boolean in a private SharedPreferences file, turning it on the first time
 * the row is drawn. Icons come from setDrawableForImageView and are matched by label text. Every
 * getView call inflates a new row instead of reusing convertView.
 */
package com.alvomex.merosathi.ui.settings

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import com.alvomex.MeroSathiApplication
import com.alvomex.merosathi.R

class SettingsAdapter(private val inflater: LayoutInflater, private val container: ViewGroup?, private val context: Context?): BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        when(position){
            // Position 6 is "Log Out" only while titleArray keeps its current order; moving
            // entries would style the wrong row.
            6 ->{
//            Logout
                val rowView: View = inflater.inflate(R.layout.settings_row,container,false)
                val titleTextField = rowView.findViewById<TextView>(R.id.settings_title_textview)
                titleTextField.text = titleArray[position]
                // The logout row gets sky-blue text and no chevron, which sets it apart from the
                // navigation rows.
                val textColor = "#87CEFA";//sky-blue hex color
                titleTextField.setTextColor(Color.parseColor(textColor))

//                also hide chevron icon view
                val chevronImageView = rowView.findViewById<ImageView>(R.id.settings_chevron_icon)
                // INVISIBLE rather than GONE keeps the chevron's space, so the row's layout does
                // not shift.
                chevronImageView.visibility = View.INVISIBLE

                val imageView = rowView.findViewById<ImageView>(R.id.settings_icon)
                setDrawableForImageView(imageView, titleArray[position])
                return rowView
            }
            
            // Headers use their own layout with just a text view and no icon.
            0, 4 ->{
//            Section headers about and account
                val rowView: View = inflater.inflate(R.layout.section_header_row,container,false)
                val sectionTextView = rowView.findViewById<TextView>(R.id.section_header_textview)
                sectionTextView.text = titleArray[position]
                return rowView
            }

//            for everything else
            else -> {
                val rowView: View = inflater.inflate(R.layout.settings_row,container,false)
                val titleTextField = rowView.findViewById<TextView>(R.id.settings_title_textview)
                titleTextField.text = titleArray[position]

                val imageView = rowView.findViewById<ImageView>(R.id.settings_icon)
                setDrawableForImageView(imageView, titleArray[position])
                // Matched by text rather than position because the entry exists only when remote
                // config added it, at position 7.
                if (titleArray[position] == "Enable Snowfall effect"){
//                hide the chevron img view
                    val chevronImageView = rowView.findViewById<ImageView>(R.id.settings_chevron_icon)
                    chevronImageView.visibility = View.INVISIBLE
//                display the toggle button
                    val toggleButton = rowView.findViewById<ToggleButton>(R.id.settings_toggleButton)
                    toggleButton.visibility = View.VISIBLE


                    // Saves the new checked state right away; commit writes synchronously. The
                    // background turns green when on and light gray when off.
                    toggleButton.setOnClickListener{
                        // The preferences file name and the key are the same string.
                        val preferences = MeroSathiApplication.getContext().getSharedPreferences("enableSnowFallEffectUserDefault", Context.MODE_PRIVATE)
                        val editor = preferences?.edit()
                        editor?.putBoolean("enableSnowFallEffectUserDefault", toggleButton.isChecked)
                        editor?.commit()

                        if (toggleButton.isChecked) {
                            toggleButton.setBackgroundColor(Color.GREEN)
                        }
                        else{
                            toggleButton.setBackgroundColor(Color.LTGRAY)
                        }
                    }

//                    check if we already have an user default stored
                    val preferences = MeroSathiApplication.getContext().getSharedPreferences("enableSnowFallEffectUserDefault",  Context.MODE_PRIVATE)
                    val editor = preferences?.edit()
                    if (preferences.contains("enableSnowFallEffectUserDefault")) {
                        // The false default never applies here, because contains has already
                        // confirmed the key exists.
                        val isEnabled = preferences.getBoolean("enableSnowFallEffectUserDefault", false)
                        toggleButton.isChecked = isEnabled
                        if (isEnabled) {
                            toggleButton.setBackgroundColor(Color.GREEN)
                        }
                        else{
                            toggleButton.setBackgroundColor(Color.LTGRAY)
                        }

                    }
                    else{
                        editor?.putBoolean("enableSnowFallEffectUserDefault", true)
                        editor?.commit()
                        toggleButton.isChecked = true
                        toggleButton.setBackgroundColor(Color.GREEN)
                    }

                }

                return rowView
            }
        }
    }

    override fun getCount() : Int {
        return titleArray.size
    }

    /**
     * Returns a constant for every position; callers in SettingsActivity use the position instead.
     */
    override fun getItem(position: Int): Any {
        return  "Something"
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Picks an icon from the row label. Any label with no case here keeps the image the layout
     * already sets, so a renamed title loses its icon unless it is renamed here too.
     */
    fun setDrawableForImageView(imageView: ImageView, title: String){
        when(title){
            "Terms of Use" ->{
                imageView.setImageResource(R.drawable.info_button_white)
            }
            "Privacy Policy" ->{
                imageView.setImageResource(R.drawable.ic_privacy)
            }
            "Enable Snowfall effect" ->{
                imageView.setImageResource(R.drawable.ic_play)
            }

            "Libraries" ->{
                imageView.setImageResource(R.drawable.ic_libraries)
            }

            "Contact Us" ->{
                imageView.setImageResource(R.drawable.ic_message_white)
            }
            "Log Out" ->{
                imageView.setImageResource(R.drawable.ic_logout)
            }
        }
    }

}
