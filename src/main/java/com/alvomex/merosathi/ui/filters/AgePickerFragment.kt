/*
 * Shows a dialog with two number pickers, side by side, for the lowest and highest age. Both
 * bounds are read from their own preference files, using the same keys and the defaults 18 and 90
 * that FilterStatus reads. The local minAge and maxAge are shared by both picker listeners and
 * both buttons, so each change from either picker is seen by the Ok handler. Ok writes those
 * locals back. Cancel reads the stored values again, so only the label changes.
 */
package com.alvomex.merosathi.ui.filters

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alvomex.MeroSathiApplication

import unnamed.Constants

/**
 * Dialog with two side-by-side pickers for the age bounds. The label updates live, but the bounds
 * are only saved on Ok. The defaults give the no-argument constructor that the fragment manager
 * uses to recreate the dialog, e.g. after a rotation; the recreated dialog has no label to update.
 */
class AgePickerFragment(var activityToshow: Context? = null, var textView: TextView? = null) : DialogFragment() {


    var minAgePicker: NumberPicker? = null
    var maxAgePicker: NumberPicker? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog rebuilt with the no-argument constructor has no context, so it falls back to
        // the hosting activity.
        val activityToshow = activityToshow ?: requireActivity()
        val pref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSMinAgeFilterUserDefault, Context.MODE_PRIVATE)
        var minAge = pref.getInt(Constants.HSMinAgeFilterUserDefault, 18)//Static minimum age.
        val maxAgePref = MeroSathiApplication.getContext().getSharedPreferences(Constants.HSMaxAgeFilterUserDefault, Context.MODE_PRIVATE)
        var maxAge = maxAgePref.getInt(Constants.HSMaxAgeFilterUserDefault, 90)


        val mainLayoutPar = LinearLayout.LayoutParams(50, 50)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.weight = 1.0f

        val mainLayout = LinearLayout(activityToshow)
        mainLayout.layoutParams = mainLayoutPar


        minAgePicker =  NumberPicker(activityToshow)
        // The top of 70 pairs with the max picker's top of 90, so the 20-year gap can always fit.
        minAgePicker?.minValue = 18
        minAgePicker?.maxValue = 70
        minAgePicker?.wrapSelectorWheel = false
        minAgePicker?.value = minAge

        // Keep the two bounds at least 20 years apart, with the maximum above the minimum.
        minAgePicker?.setOnValueChangedListener { _, _, newVal ->
            val ageDiff = maxAge - newVal
            minAge = newVal
            // Example: with max 75, moving min to 60 gives a gap of 15, so max becomes 80. Moving
            // min to 70 fails the 90 check, so the else branch pins the pair at 70 and 90.
            if (ageDiff < 20) {
                if (minAge + 20 < 90){
                    maxAge = minAge + 20
                }else {
                    maxAge = 90
                    minAge = 70
                }
            }

            textView?.text = "$minAge - $maxAge"
            // The max picker is moved by code here. Its own listener does not run, because
            // NumberPicker only calls value-change listeners for changes the user makes.
            maxAgePicker?.value = maxAge

        }

        mainLayout.addView(minAgePicker, lp)


        val lp2 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp2.weight = 1.0f



         maxAgePicker  = NumberPicker(activityToshow)
         // 38 is the lowest min of 18 plus the 20-year gap.
         maxAgePicker?.minValue = 38
         maxAgePicker?.maxValue = 90
         maxAgePicker?.wrapSelectorWheel = false
         maxAgePicker?.value = maxAge

         maxAgePicker?.setOnValueChangedListener { _, _, newVal ->
             val ageDiff = newVal - minAge
             maxAge = newVal
             if (ageDiff < 20) {
                 // Example: with min 30, moving max to 45 gives a gap of 15, so min becomes 25.
                 if (maxAge - 20 >= 18){
                     minAge = maxAge - 20
                 }else{
                     maxAge =38
                     minAge = 18
                 }

             }

             textView?.text = "$minAge - $maxAge"
             // Keeps the min wheel in step with a min that the gap rule has pushed down.
             minAgePicker?.value = minAge

         }

        mainLayout.addView(maxAgePicker, lp2)






        val builder = AlertDialog.Builder(activityToshow)
        builder.setTitle("Age")
        builder.setPositiveButton("Ok",
                DialogInterface.OnClickListener { _, _ ->
                    var editor = MeroSathiApplication.getContext()
                            .getSharedPreferences(Constants.HSMinAgeFilterUserDefault, Context.MODE_PRIVATE)
                            ?.edit()
                    // Saves the listener-tracked locals rather than reading the pickers. Until a
                    // listener fires, they hold the values first loaded from preferences.
                    editor?.putInt(Constants.HSMinAgeFilterUserDefault, minAge)
                    // commit writes to disk before returning, so a FilterStatus built right after
                    // this sees the new bounds.
                    editor?.commit()

                    editor = MeroSathiApplication.getContext()
                            .getSharedPreferences(Constants.HSMaxAgeFilterUserDefault, Context.MODE_PRIVATE)
                            ?.edit()
                    editor?.putInt(Constants.HSMaxAgeFilterUserDefault, maxAge)
                    editor?.commit()
                })
        builder.setNegativeButton("Cancel"
        ) { _, _ ->
            //If cancelled, restore the label back to the last saved values.
            val currentMinAge = MeroSathiApplication.getContext()
                    .getSharedPreferences(Constants.HSMinAgeFilterUserDefault, Context.MODE_PRIVATE)
                    ?.getInt(Constants.HSMinAgeFilterUserDefault, 18)
            val currentMaxAge = MeroSathiApplication.getContext()
                    .getSharedPreferences(Constants.HSMaxAgeFilterUserDefault, Context.MODE_PRIVATE)
                    ?.getInt(Constants.HSMaxAgeFilterUserDefault, 90)
            // Nothing is written here. Only the label is reset to what is stored, which undoes the
            // live updates.
            textView?.text = "$currentMinAge - $currentMaxAge"

        }
        builder.setView(mainLayout);

        // Create the AlertDialog object and return it
        return builder.create()
    }

}
