/*
 * Runs the registration queued by AndroidPush.schedule. It snapshots the stored state, fetches the
 * messaging token, records it through tokenState and posts a register request with the web view's
 * cookies. Missing state, denied permission, a state change in the meantime or missing cookies end
 * the job as success, without retrying.
 */
package ir.zenneno.mobile

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class AndroidPushRegistrationWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        val snapshot = AndroidPush.state(applicationContext) ?: return Result.success()
        if (!NotificationSync.permitted(applicationContext)) return Result.success()

        return try {
            val token = Tasks.await(FirebaseMessaging.getInstance().token, 25, TimeUnit.SECONDS)
            val registrationState = AndroidPush.tokenState(applicationContext, snapshot, token) ?: return Result.success()
            val cookies = CookieManager.getInstance().getCookie(BuildConfig.SITE_URL) ?: ""
            if (cookies.isBlank()) return Result.success()
            // On 200 the registration time is stored; 401 or 403 stop quietly; 400 fails for good.
            // Any other status, and any exception such as the 25-second token timeout, asks
            // WorkManager to retry.
            when (AndroidPush.registerRequest(registrationState, cookies, "register", token)) {
                200 -> {
                    AndroidPush.registered(applicationContext, registrationState)
                    Result.success()
                }
                401, 403 -> Result.success()
                400 -> Result.failure()
                else -> Result.retry()
            }
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
