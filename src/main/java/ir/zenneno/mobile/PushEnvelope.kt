/*
 * Turns a push's string data map into a typed envelope and checks it against the active account
 * and binding, so unrelated or malformed pushes can be ignored.
 */
package ir.zenneno.mobile

internal data class PushEnvelope(
    val account: Long,
    val notification: Long,
    val binding: String,
    val content: NotificationContent? = null,
) {
    fun belongsTo(activeAccount: Long, activeBinding: String): Boolean =
        (account == activeAccount) && (binding == activeBinding)

    companion object {
        fun parse(data: Map<String, String>): PushEnvelope? {
            val account = data["user_id"]?.toLongOrNull() ?: return null
            val notification = data["notification_id"]?.toLongOrNull() ?: return null
            val binding = data["binding_id"] ?: return null
            // Rejects non-positive ids and any binding that is not exactly 64 lowercase hex
            // characters, so an otherwise valid push with an uppercase binding returns null.
            return if ((account <= 0) || (notification <= 0) || !Regex("[a-f0-9]{64}").matches(binding)) null else
                PushEnvelope(
                    account,
                    notification,
                    binding,
                    content = NotificationContent.parse(
                        data["title"],
                        data["body"],
                        data["url"],
                    ),
                )
        }
    }
}
