package com.alvomex.merosathi.model

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.NumberPicker
import androidx.fragment.app.DialogFragment

// The defaults give the no-argument constructor the system uses to recreate the dialog.
class LookingForPickerFragment(activityToshow : Context? = null,
                               editText: EditText? = null,
                               currentUser: MSUser = MSUser()) : DialogFragment() {
    var activityToshow = activityToshow
    var editText = editText
    var currentUser = currentUser
    var numberPicker : NumberPicker? = null
    var options = arrayOf("Friends", "Relationship", "Marriage", "Dates", "Hangout Buddies")


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {



        // A recreated dialog has no activityToshow and uses its host.
        numberPicker = NumberPicker(activityToshow ?: requireContext())

        with(numberPicker) {
            this?.minValue = 0
            // maxValue must stay options.size - 1 (here 4), so each of the five indices maps to
            // one entry of options.
            this?.maxValue = 4
            this?.displayedValues = options
            // The wheel opens on the field's value, or on the first entry when the field is empty.
            // Moving the wheel writes at once.
            this?.value = options.indexOf(editText?.text.toString()).coerceAtLeast(0)
            this?.setOnValueChangedListener { _, _, newIndex -> editText?.setText(options[newIndex])
                currentUser.lookingFor = options[newIndex]
            }
        }


        val builder = AlertDialog.Builder(activityToshow ?: requireContext())
        builder.setTitle("Looking For")

        // Ok writes the entry the wheel shows, moved or not.
        builder.setPositiveButton("Ok", { dialogInterface: DialogInterface, i: Int ->
            editText?.setText(options[numberPicker!!.value])
            currentUser.lookingFor = options[numberPicker!!.value]
        })
        builder.setView(numberPicker)

        return builder.create()
    }
}
