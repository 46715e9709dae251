/*
 * Validates one user's notification batch and derives the newest id and the count of new unread
 * items.
 */
package ir.zenneno.mobile

object NotificationBatch {
    fun decide(userId: Long, lastId: Long?, items: List<NotificationItem>): NotificationDecision? {
        if (userId <= 0 || items.any { it.id <= 0 || it.userId != userId }) return null
        val latest = maxOf(lastId ?: 0, items.maxOfOrNull { it.id } ?: 0)
        // With no previous id the count is zero, so a first fetch reports no backlog; e.g. lastId
        // 5 with ids 6 unread and 7 read gives 1.
        val unread = lastId?.let { previous -> items.count { it.id > previous && it.unread } } ?: 0
        return NotificationDecision(latest, unread)
    }
}
