/*
 * Keeps this device's push registration state in private shared preferences and sends it to the
 * site's push API. activate and deactivate change the stored account, binding id and revision
 * under one lock. schedule queues a single unique background job; that job records the current
 * token through tokenState, posts it with registerRequest and stamps success with registered. Each
 * change that needs a new server registration bumps the revision and clears registered_at, so the
 * 12-hour throttle in schedule lets the next job through.
 */
package ir.zenneno.mobile

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object AndroidPush {
    private const val PREFS = "android_push"
    private const val JOB = "zenneno_fcm_registration"
    private val lock = Any()
    /**
     * Single background thread, used only for the best-effort unregister request in deactivate so
     * the caller is not blocked by network I/O.
     */
    private val cleanup: ExecutorService = Executors.newSingleThreadExecutor()

    data class State(
        val account: Long,
        val installation: String,
        val binding: String,
        val revision: Long,
    )

    private fun randomId(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, so 32 random bytes give a 64-character id.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Gives the account a fresh binding id when it changed or has none, then schedules registration. */
    fun activate(context: Context, account: Long) {
        // Non-positive ids are ignored, matching state, which treats an account of 0 or less as no
        // account.
        if (account <= 0) return
        synchronized(lock) {
            val preferences = prefs(context)
            // Rewrites only on an account switch or after deactivate removed the binding, so
            // activating the same account again keeps its binding and revision.
            if (preferences.getLong("account", 0) != account || preferences.getString("binding", null) == null) {
                // The installation id is reused once created, but the binding is always new and
                // the revision goes up by one (3 becomes 4).
                preferences.edit()
                    .putLong("account", account)
                    .putString("installation", preferences.getString("installation", null) ?: randomId())
                    .putString("binding", randomId())
                    .putLong("revision", preferences.getLong("revision", 0) + 1)
                    .remove("registered_at")
                    .apply()
            }
        }
        // Called outside the lock because schedule reads state, which takes the lock itself.
        schedule(context)
    }

    fun state(context: Context): State? = synchronized(lock) {
        val preferences = prefs(context)
        val account = preferences.getLong("account", 0)
        // Missing strings read as empty; a missing or non-positive account yields null, as after
        // deactivate.
        if (account <= 0) null else State(
            account,
            preferences.getString("installation", "") ?: "",
            preferences.getString("binding", "") ?: "",
            preferences.getLong("revision", 0),
        )
    }

    fun matches(context: Context, account: Long, binding: String): Boolean {
        val current = state(context)
        return current != null && current.account == account && current.binding == binding
    }

    fun schedule(context: Context, force: Boolean = false) {
        if (state(context) == null || !NotificationSync.permitted(context)) return
        val preferences = prefs(context)
        // Unless forced, a registration under 12 hours old skips scheduling; when registered_at is
        // absent, the default of 0 makes the gap huge, so the job is queued.
        if (!force && System.currentTimeMillis() - preferences.getLong("registered_at", 0) < TimeUnit.HOURS.toMillis(12)) return
        val request = OneTimeWorkRequest.Builder(AndroidPushRegistrationWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            JOB,
            if (force) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /** Stores the token hash and bumps the revision when the token changed; null if the state no longer matches. */
    fun tokenState(context: Context, expected: State, token: String): State? = synchronized(lock) {
        // Data-class equality compares all four fields, so any change to account, binding or
        // revision since the worker's snapshot returns null.
        if (state(context) != expected) return null
        val preferences = prefs(context)
        // Only a SHA-256 hex digest of the token is stored, never the token itself.
        val hash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        if (preferences.getString("token_hash", null) != hash) {
            preferences.edit()
                .putString("token_hash", hash)
                .putLong("revision", expected.revision + 1)
                .remove("registered_at")
                .apply()
        }
        state(context)
    }

    fun registered(context: Context, expected: State) = synchronized(lock) {
        // A stale worker whose snapshot no longer matches cannot mark a newer binding as
        // registered.
        if (state(context) == expected) {
            prefs(context).edit().putLong("registered_at", System.currentTimeMillis()).apply()
        }
    }

    fun deactivate(context: Context) {
        // Captured before the clear so the unregister request still carries the old account,
        // binding and revision.
        val snapshot = state(context)
        val cookies = CookieManager.getInstance().getCookie(BuildConfig.SITE_URL) ?: ""
        synchronized(lock) {
            val preferences = prefs(context)
            preferences.edit()
                .remove("account")
                .remove("binding")
                .remove("registered_at")
                .putLong("revision", preferences.getLong("revision", 0) + 1)
                .apply()
        }
        WorkManager.getInstance(context).cancelUniqueWork(JOB)
        if (snapshot != null && cookies.isNotBlank()) {
            cleanup.execute {
                // Failures are swallowed and never retried.
                try { registerRequest(snapshot, cookies, "unregister", null) } catch (_: Exception) {}
            }
        }
    }

    fun registerRequest(state: State, cookies: String, action: String, token: String?): Int {
        val endpoint = Uri.parse(BuildConfig.SITE_URL).buildUpon()
            .appendEncodedPath("android_push_api.php")
            .build()
            .toString()
        // A first GET with the session cookies returns the logged-in user id and a CSRF token.
        val (statusCode, statusBody) = request(endpoint, cookies, null)
        if (statusCode != 200) return statusCode
        val status = JSONObject(statusBody)
        // A session for a different user is reported as 401, so the worker stops instead of
        // retrying.
        if (!status.optBoolean("ok") || status.optLong("user_id") != state.account) return 401
        val fields = linkedMapOf(
            "action" to action,
            "csrf_token" to status.getString("csrf_token"),
            "installation_id" to state.installation,
            "binding_id" to state.binding,
            "revision" to state.revision.toString(),
        )
        // Only registration sends the token; unregister passes null.
        if (token != null) fields["token"] = token
        val body = fields.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return request(endpoint, cookies, body).first
    }

    private fun request(urlString: String, cookies: String, body: String?): Pair<Int, String> {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a redirect code comes back as the status.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Cookie", cookies)
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // The body is read only on 200; any other status returns an empty string.
            val responseBody = if (status == HttpURLConnection.HTTP_OK) connection.inputStream.bufferedReader().use { it.readText() } else ""
            return Pair(status, responseBody)
        } finally {
            connection.disconnect()
        }
    }
}
