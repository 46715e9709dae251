/*
 * Describes one notification for a user, with an unread flag and optional parsed content.
 */
package ir.zenneno.mobile

data class NotificationItem(
    val id: Long,
    val userId: Long,
    val unread: Boolean,
    val content: NotificationContent? = null
)
