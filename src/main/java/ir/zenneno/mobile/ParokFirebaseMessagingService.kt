/*
 * Receives Firebase pushes and passes only those addressed to the stored account and binding to
 * NotificationSync; a new token only triggers AndroidPush.schedule with true.
 */
package ir.zenneno.mobile

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ParokFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Pushes whose data fail PushEnvelope.parse are dropped before any stored push state is
        // read.
        val envelope = PushEnvelope.parse(message.data) ?: return
        // Only pushes addressed to the stored account and binding are handled.
        val state = AndroidPush.state(this) ?: return
        if (envelope.belongsTo(state.account, state.binding)) {
            NotificationSync.receivedPush(this, envelope)
        }
    }

    override fun onNewToken(token: String) {
        AndroidPush.schedule(this, true)
    }
}
