/*
 * Runs the activity's label refresh for one field on every text change, passing the field, its
 * floating label view and its hint; the before and after callbacks do nothing.
 */
package ir.zenneno.mobile

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class LabelTextWatcher(
    private val entry: EditText,
    private val floating: TextView,
    private val hint: String,
    private val activity: NativeAuthActivity
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        NativeAuthActivity.refreshLabel(entry, floating, hint, activity)
    }
    override fun afterTextChanged(s: Editable?) = Unit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
