package com.maven.mavenflip.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class Mask {

    companion object {
        /**
         * Formats the digits typed in editText with mask ("#" = a digit), e.g. "###.###.###-##"
         * turns 12345678909 into 123.456.789-09. With a non-empty mask2, input with more digits
         * than mask holds is formatted with mask2 instead. Digits beyond the mask are dropped.
         */
        @JvmStatic
        fun insert(mask: String, mask2: String, editText: EditText): TextWatcher {
            return object : TextWatcher {
                private var isUpdating = false

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable) {
                    if (isUpdating) return
                    val digits = s.filter { it.isDigit() }
                    val chosen = if (mask2.isNotEmpty() && digits.length > mask.count { it == '#' }) mask2 else mask
                    val result = StringBuilder()
                    var i = 0
                    for (m in chosen) {
                        if (i >= digits.length) break
                        if (m == '#') result.append(digits[i++]) else result.append(m)
                    }
                    isUpdating = true
                    editText.setText(result)
                    editText.setSelection(result.length)
                    isUpdating = false
                }
            }
        }
    }
}
