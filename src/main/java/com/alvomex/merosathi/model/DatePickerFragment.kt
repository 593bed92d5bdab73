package com.alvomex.merosathi.model

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.DatePicker
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.alvomex.merosathi.R
import java.util.Calendar

// The defaults give the no-argument constructor the system uses to recreate the dialog.
class DatePickerFragment(
        activityToshow: Context? = null,
        var editText: EditText? = null,
        var currentUser: MSUser = MSUser()
) : DialogFragment(), DatePickerDialog.OnDateSetListener {

    var activityToshow: Context? = activityToshow

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Default the picker to 20 years before today
        val c = Calendar.getInstance()
        c.add(Calendar.YEAR,-20)

        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)


        // A recreated dialog has no activityToshow and uses its host. The picker opens on the
        // date 20 years back.
        val datePickerDialog = DatePickerDialog(activityToshow ?: requireContext(), R.style.MySpinnerDatePickerStyle,this,year,month,day)

        // maxDate = 17 years before today
        c.add(Calendar.YEAR, 3)
        datePickerDialog.datePicker.maxDate = c.timeInMillis
        // minDate = 60 years before today

        c.add(Calendar.YEAR,-43)
        // c is cumulative: -20, then +3, then -43 leaves it 60 years back.
        datePickerDialog.datePicker.minDate = c.timeInMillis
        return datePickerDialog
    }


    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based; they are written one-based as M/D/YYYY, the form
        // Zodiac and MSUser.getAgeFromDOB read, so January 5 2004 becomes 1/5/2004.
        editText?.setText((month + 1).toString() + "/" + day.toString() + "/" + year.toString())
        val date = (month + 1).toString() + "/" + day.toString() + "/" + year.toString()
        currentUser.dateOfBirth = date
    }
}
