/*
 * Adds a TextWatcher that reports only the finished text after each change and ignores the before
 * and during callbacks.
 */
package com.welvotia.vivo.utils.extension

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

fun TextView.watch(onTextChanged: (text: String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            // A null Editable is skipped, so the callback is never invoked for it.
            s?.let { onTextChanged(s.toString()) }
        }
    })
}
