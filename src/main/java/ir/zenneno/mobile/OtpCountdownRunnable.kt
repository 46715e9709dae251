/*
 * Refreshes the OTP expiry countdown and the resend button, then reposts itself on the activity's
 * timerHandler after 1000 ms, so it keeps ticking until it is removed from that handler.
 */
package ir.zenneno.mobile

import android.widget.Button
import android.widget.TextView

class OtpCountdownRunnable(
    private val expires: Long?,
    private val countdown: TextView,
    private val created: Long?,
    private val cooldown: Long,
    private val resend: Button,
    private val activity: NativeAuthActivity
) : Runnable {
    override fun run() {
        val now = System.currentTimeMillis()
        expires?.takeIf { it > 0 }?.let {
            // Adding 999 rounds up to whole seconds: 61,500 ms left gives 62, shown as 1:02.
            val seconds = ((it - now + 999) / 1000).coerceAtLeast(0)
            countdown.text = if (seconds > 0) {
                NativeAuthActivity.localizeDigits("${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}")
            } else {
                "منقضی شده"
            }
        } ?: run { countdown.text = "" }
        // The cooldown is in seconds; a null or non-positive created time means no wait, so the
        // button is enabled.
        val cooldownSeconds = created
            ?.takeIf { it > 0 }
            ?.let { ((it + cooldown * 1000 - now + 999) / 1000).coerceAtLeast(0) }
            ?: 0L
        resend.isEnabled = cooldownSeconds == 0L
        resend.alpha = if (cooldownSeconds > 0) 0.6f else 1f
        resend.text = if (cooldownSeconds > 0) {
            "ارسال دوباره (${NativeAuthActivity.localizeDigits(cooldownSeconds.toString())})"
        } else {
            "ارسال دوباره کد احراز هویت"
        }
        activity.timerHandler.postDelayed(this, 1000)
    }
}
