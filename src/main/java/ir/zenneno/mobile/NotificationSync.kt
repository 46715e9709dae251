/*
 * Keeps device notices in step with the server's notification list for one signed-in account. It
 * stores the account, a generation counter, the last seen id and up to 500 shown ids in private
 * shared preferences. activate and deactivate change the account and bump the generation under a
 * shared lock. snapshot captures account, generation and cookies, and sync fetches the list, then
 * confirms under the lock that the snapshot is still current before it posts or stores anything.
 * refreshNow funnels foreground requests onto one worker thread, and receivedPush posts content
 * carried by a push or falls back to sync for that single id.
 */
package ir.zenneno.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.jsoup.Jsoup

object NotificationSync {
    private const val TAG = "zenneno:"
    private const val PREFS = "notification_sync"
    private const val CHANNEL = "zenneno_notifications"
    private const val NOTIFICATION = 18003
    private const val SITE_URL = BuildConfig.SITE_URL

    /**
     * Held around every read-decide-write of account, generation, last_id and shown_ids, and
     * around posting, so a sign-out cannot interleave with a sync that is posting for the old
     * account.
     */
    private val lock = Any()
    private val foregroundExecutor = Executors.newSingleThreadExecutor()
    /**
     * foregroundRunning is true while a drain loop owns the executor, foregroundDirty marks a
     * request newer than the pass in progress, and latestForeground holds only the newest
     * snapshot, so intermediate requests collapse into one pass.
     */
    private val foregroundRunning = AtomicBoolean(false)
    private val foregroundDirty = AtomicBoolean(false)
    private val latestForeground = AtomicReference<Snapshot?>()

    /**
     * The generation lets sync spot a deactivate followed by a reactivate, even for the same
     * account id, between taking the snapshot and applying results.
     */
    data class Snapshot(val account: Long, val generation: Long, val cookies: String)

    /**
     * The flag is written only after both cancels, so every later call returns at once.
     */
    fun removeLegacyJobs(context: Context) {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (preferences.getBoolean("removed_periodic", false)) return
        val scheduler = context.getSystemService(JobScheduler::class.java)
        scheduler.cancel(18001)
        scheduler.cancel(18002)
        preferences.edit().putBoolean("removed_periodic", true).apply()
    }

    /**
     * On Android 13 and later the runtime POST_NOTIFICATIONS grant is also required; earlier
     * versions only need notifications enabled for the app.
     */
    fun permitted(context: Context): Boolean =
        context.getSystemService(NotificationManager::class.java).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED)

    /**
     * 0 means no account is stored.
     */
    fun accountId(context: Context): Long = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getLong("account", 0)

    /**
     * Non-positive ids are ignored. Re-activating the same account leaves preferences untouched,
     * but AndroidPush.activate still runs. After a switch, last_id is absent, so the next list
     * sync posts nothing from the list and only stores a baseline.
     */
    fun activate(context: Context, userId: Long) {
        if (userId <= 0L) return
        synchronized(lock) {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (preferences.getLong("account", 0L) != userId) {
                // Switching accounts clears the previous account's notices.
                cancelNotices(context)
                preferences.edit()
                    .putLong("account", userId)
                    .remove("last_id")
                    .remove("shown_ids")
                    .putLong("generation", preferences.getLong("generation", 0L) + 1)
                    .apply()
            }
        }
        AndroidPush.activate(context, userId)
    }

    /**
     * sync calls this while already holding lock; synchronized is reentrant, so it does not
     * deadlock.
     */
    fun deactivate(context: Context) {
        synchronized(lock) {
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            preferences.edit()
                .remove("account")
                .remove("last_id")
                .remove("shown_ids")
                .putLong("generation", preferences.getLong("generation", 0L) + 1)
                .apply()
            cancelNotices(context)
        }
        AndroidPush.deactivate(context)
    }

    /**
     * Returns null when notifications are not permitted, no account is stored, or the site has no
     * cookie or only a blank one.
     */
    fun snapshot(context: Context): Snapshot? {
        if (!permitted(context)) return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val account = preferences.getLong("account", 0L)
        val cookies = CookieManager.getInstance().getCookie(SITE_URL).orEmpty()
        return if (account > 0L && cookies.isNotBlank()) {
            Snapshot(account, preferences.getLong("generation", 0L), cookies)
        } else {
            null
        }
    }

    /**
     * Uses the application context because the executor task outlives the caller. The snapshot is
     * set before the dirty flag, so a loop that sees the flag reads the newest snapshot.
     */
    fun refreshNow(context: Context) {
        val application = context.applicationContext
        latestForeground.set(snapshot(application) ?: return)
        foregroundDirty.set(true)
        launchForeground(application)
    }

    private fun launchForeground(context: Context) {
        // Only one caller wins; the others rely on the running loop or its finally block noticing
        // the dirty flag.
        if (!foregroundRunning.compareAndSet(false, true)) return
        foregroundExecutor.execute {
            try {
                do {
                    // Cleared before reading the snapshot. If refresh B arrives while A's network
                    // call is running, B sets the flag again and the loop makes one more pass with
                    // B's snapshot.
                    foregroundDirty.set(false)
                    latestForeground.get()?.let { request ->
                        sync(context, request, AtomicBoolean(false))
                    }
                } while (foregroundDirty.get())
            } finally {
                foregroundRunning.set(false)
                // A signal that arrived during the final read/post must
                // start another pass after ownership has been released.
                if (foregroundDirty.get()) launchForeground(context)
            }
        }
    }

    /**
     * Returns true after a non-200 status, a reply without ok, a null decision or any exception.
     * Returns false after an auth rejection, cancellation, a stale snapshot or a completed pass.
     * cancelled is checked only once, under the lock, after the download.
     */
    fun sync(
        context: Context,
        snapshot: Snapshot,
        cancelled: AtomicBoolean,
        specificId: Long? = null,
    ): Boolean {
        // At most 100 rows are requested per call.
        val endpoint = Uri.parse(SITE_URL).buildUpon()
            .appendEncodedPath("notifications_api.php")
            .appendQueryParameter("action", "list")
            .appendQueryParameter("limit", "100")
            .build()
        val connection = URL(endpoint.toString()).openConnection() as HttpURLConnection
        return try {
            // Redirects are not followed, so a redirect status falls into the non-200 branch and
            // returns true without posting. The WebView cookies are copied into the header because
            // HttpURLConnection does not read CookieManager's store.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 5_000
            connection.readTimeout = 8_000
            connection.setRequestProperty("Cookie", snapshot.cookies)
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request; connect and read failures land in the catch
            // below.
            val status = connection.responseCode
            if (status == 401 || status == 403) {
                // Sign out only if this request still belongs to the current
                // account and generation.
                synchronized(lock) {
                    if (current(context, snapshot)) deactivate(context)
                }
                return false
            }
            if (status != 200) return true

            // Malformed JSON, or a row without id, user_id or is_read, throws and fails the whole
            // batch. Title and body are reduced to plain text by Jsoup, and the isNull check keeps
            // a JSON null link from becoming the text "null".
            val payload = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val document = JSONObject(payload)
            if (!document.optBoolean("ok")) return true
            val rows = document.getJSONArray("notifications")
            val incoming = (0 until rows.length()).map { index ->
                val row = rows.getJSONObject(index)
                NotificationItem(
                    id = row.getLong("id"),
                    userId = row.getLong("user_id"),
                    unread = !row.getBoolean("is_read"),
                    content = NotificationContent.parse(
                        Jsoup.parse(row.optString("title")).text(),
                        Jsoup.parse(row.optString("body")).text(),
                        if (row.isNull("link")) "" else row.optString("link"),
                    ),
                )
            }

            synchronized(lock) {
                // Rechecked under the lock because the account or generation may have changed
                // during the network call.
                if (cancelled.get()) return false
                if (!current(context, snapshot) || !permitted(context)) return false
                val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // null means no baseline is stored, as after activation.
                val previousId = if (preferences.contains("last_id")) {
                    preferences.getLong("last_id", 0L)
                } else {
                    null
                }
                // A null decision returns true and stores nothing; otherwise decision.latestId
                // becomes the new baseline.
                val decision = NotificationBatch.decide(snapshot.account, previousId, incoming)
                    ?: return true

                // Copied because the set returned by getStringSet must not be modified in place.
                val shown = preferences.getStringSet("shown_ids", emptySet())
                    .orEmpty().toMutableSet()
                // Without a binding for this account nothing is posted, yet last_id still advances
                // and skipped ids stay out of shown.
                val push = AndroidPush.state(context)?.takeIf {
                    it.account == snapshot.account
                }?.binding
                // With previousId 40 and unread incoming ids 39, 41 and 42, only 41 and 42 pass,
                // unless they are already in shown. With specificId 42, only 42 passes, whatever
                // the baseline.
                incoming
                    .filter { item ->
                        item.unread && item.userId == snapshot.account &&
                            item.id.toString() !in shown && (
                                if (specificId != null) item.id == specificId
                                else previousId != null && item.id > previousId
                            )
                    }
                    .forEach { item ->
                        val content = item.content
                        if (push != null && content != null &&
                            notify(context, snapshot.account, push, item.id, content)) {
                            // Recorded only when posting succeeded, so an id that failed with
                            // SecurityException stays eligible later.
                            shown += item.id.toString()
                        }
                    }
                // Keeps the 500 highest numeric ids; a non-numeric entry counts as 0 and is
                // dropped first.
                preferences.edit()
                    .putStringSet("shown_ids", shown
                        .sortedByDescending { it.toLongOrNull() ?: 0L }
                        .take(500)
                        .toSet())
                    .putLong("last_id", decision.latestId)
                    .apply()
                false
            }
        } catch (_: Exception) {
            // A failed request leaves the stored baseline untouched.
            true
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Both account and generation must equal the stored values.
     */
    private fun current(context: Context, snapshot: Snapshot): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return preferences.getLong("account", 0L) == snapshot.account &&
            preferences.getLong("generation", 0L) == snapshot.generation
    }

    /**
     * The binding is checked first so unmatched pushes cost nothing, then everything is checked
     * again under the lock because state may change in between.
     */
    internal fun receivedPush(context: Context, envelope: PushEnvelope) {
        val account = envelope.account
        val id = envelope.notification
        val binding = envelope.binding
        val content = envelope.content
        if (!AndroidPush.matches(context, account, binding)) return
        if (content == null) {
            // Without content in the push, fetch this notice from the server.
            snapshot(context)?.let { sync(context, it, AtomicBoolean(false), id) }
            return
        }
        synchronized(lock) {
            if (!permitted(context) || accountId(context) != account ||
                !AndroidPush.matches(context, account, binding)) {
                return
            }
            val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val shown = preferences.getStringSet("shown_ids", emptySet()).orEmpty().toMutableSet()
            if (id.toString() in shown) return
            if (!notify(context, account, binding, id, content)) return
            shown += id.toString()
            preferences.edit()
                .putStringSet("shown_ids", shown.sortedByDescending { it.toLongOrNull() ?: 0L }.take(500).toSet())
                .putLong("last_id", maxOf(id, preferences.getLong("last_id", 0L)))
                .apply()
        }
    }

    private fun cancelNotices(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Cancelling by id alone removes only a notice posted without a tag; the tag filter below
        // would not match it.
        manager.cancel(NOTIFICATION)
        // Each notice shares the id NOTIFICATION but has its own "zenneno:<account>:<id>" tag.
        // The system keys notices by tag and id, so all of them have to be cancelled by tag.
        manager.activeNotifications
            .filter { it.tag?.startsWith(TAG) == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Missing extras read as account 0 and an empty binding. Returns null unless both match the
     * stored account and push binding, so tapping a notice left from another account opens
     * nothing.
     */
    fun destination(context: Context, intent: Intent): String? {
        val account = intent.getLongExtra("notification_account", 0L)
        val binding = intent.getStringExtra("notification_binding").orEmpty()
        if (accountId(context) != account || !AndroidPush.matches(context, account, binding)) return null
        val legacy = intent.getStringExtra("notification_url").orEmpty()
        return NotificationDestination.resolve(SITE_URL, legacy)
    }

    private fun notify(
        context: Context,
        account: Long,
        binding: String,
        id: Long,
        content: NotificationContent,
    ): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel does not reset settings the user changed, so calling
            // this on every post is harmless.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "اعلان‌های پاروک‌لند",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        // The data URI differs per account, id and binding. With request code 0 and
        // FLAG_UPDATE_CURRENT, intents that differ only in extras would match as one PendingIntent
        // and overwrite each other's target.
        val openIntent = Intent(context, MainActivity::class.java)
            .setData(Uri.parse("zenneno://notification/$account/$id/$binding"))
            .putExtra("notification_account", account)
            .putExtra("notification_binding", binding)
            .putExtra("notification_url", NotificationDestination.resolve(SITE_URL, content.link))
            .addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
        val pending = PendingIntent.getActivity(
            context,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }

        val notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.notification_logo))
            .setContentTitle(content.title)
            .setContentText(content.body)
            .setStyle(Notification.BigTextStyle().bigText(content.body))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        return try {
            // Remove the untagged notice before posting a tagged one.
            manager.cancel(NOTIFICATION)
            // The tag pairs account and id, so reposting the same id replaces the notice rather
            // than adding a second one.
            manager.notify("$TAG$account:$id", NOTIFICATION, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
