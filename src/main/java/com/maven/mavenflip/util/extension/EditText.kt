/*
 * Extension functions for EditText. onSubmit runs a callback from the keyboard's done action.
 * transformIntoDatePicker turns the field into a tap target that opens a DatePickerDialog and
 * writes the picked date back as formatted text.
 */
package com.maven.mavenflip.util.extension

import android.app.DatePickerDialog
import android.content.Context
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun EditText.onSubmit(func: () -> Unit) {
    // when the keyboard's "done" action is triggered, run "func" function
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            func()
        }

        // Returning true consumes every editor action, not only done.
        true
    }
}

fun EditText.transformIntoDatePicker(context: Context, format: String, maxDate: Date?=null) {
    // Disabling focus keeps the keyboard from opening, so taps reach the click listener instead.
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false

    // Starts at the current date and is shared by every click, so the dialog reopens on the last
    // picked date.
    val myCalendar = Calendar.getInstance()
    val datePickerOnDataSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        myCalendar.set(Calendar.YEAR, year)
        myCalendar.set(Calendar.MONTH, monthOfYear)
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // Locale.UK keeps month and day names in the output the same whatever the device locale
        // is.
        val sdf = SimpleDateFormat(format, Locale.UK)
        setText(sdf.format(myCalendar.time))
    }

    setOnClickListener {
        DatePickerDialog(context, datePickerOnDataSetListener, myCalendar
            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)).run {
                if (maxDate != null) {
                    // Caps the selectable date using maxDate in epoch milliseconds.
                    datePicker.maxDate = maxDate.time
                }
                show()
        }

    }
}
