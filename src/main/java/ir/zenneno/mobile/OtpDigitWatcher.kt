/*
 * Copies an entry's text into a row of boxes, one character per box, on every change.
 */
package ir.zenneno.mobile

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class OtpDigitWatcher(
    private val digits: List<TextView>,
    private val activity: NativeAuthActivity,
    private val soft: Int,
    private val line: Int
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val value = s?.toString().orEmpty()
        digits.forEachIndexed { index, view ->
            view.text = value.getOrNull(index)?.toString().orEmpty()
            // Filled positions get the activity's copper colour and empty ones the line colour.
            view.background = activity.shape(
                soft,
                12,
                if (index < value.length) activity.copper else line
            )
        }
    }
    override fun afterTextChanged(s: Editable?) = Unit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
}
