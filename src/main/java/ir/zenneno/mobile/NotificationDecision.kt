/*
 * Pairs the highest notification id seen with the number of new unread notifications.
 */
package ir.zenneno.mobile

data class NotificationDecision(val latestId: Long, val newUnreadCount: Int)
