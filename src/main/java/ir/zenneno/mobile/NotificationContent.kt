/*
 * Holds notification text that the parse factory builds only when its limits hold.
 */
package ir.zenneno.mobile

data class NotificationContent(
    val title: String,
    val body: String,
    val link: String
) {
    companion object {
        fun parse(title: String?, body: String?, link: String?): NotificationContent? {
            if (title.isNullOrBlank() || body.isNullOrBlank() ||
                title.length > 600 || body.length > 2_000
            ) return null
            // A null link becomes empty, and a longer link is cut to 2,048 characters rather than
            // rejected.
            return NotificationContent(title, body, link.orEmpty().take(2_048))
        }
    }
}
