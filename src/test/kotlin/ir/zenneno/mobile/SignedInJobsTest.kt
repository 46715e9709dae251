/*
 * Robolectric tests of the signed-in background jobs: activating notification sync, push
 * registration, posting notices and opening them from a tap, all against Site over the network.
 * The helpers sign in over HTTP, activate sync, let the registration job run and wait for the sync
 * baseline, so each test enters from a known state. ScriptWebView keeps every script callback, so
 * a test can answer the one whose result carries the dashboard user id.
 */
package ir.zenneno.mobile

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import standin.Site

/** Keeps every script callback: onPageFinished evaluates two scripts, and ShadowWebView keeps only the last. */
@Implements(WebView::class)
class ScriptWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The list is shared by every test and only grows, so tests read its last entry.
        callback?.let { callbacks += it }
        super.evaluateJavascript(script, callback)
    }

    companion object { val callbacks = mutableListOf<ValueCallback<String>>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptWebView::class])
class SignedInJobsTest {
    private val site = BuildConfig.SITE_URL
    private val app = RuntimeEnvironment.getApplication()
    private val notices get() = app.getSystemService(NotificationManager::class.java).activeNotifications
    private val syncPrefs get() = app.getSharedPreferences("notification_sync", 0)

    @Before
    fun setUp() { Site.start(); initWorkManager() }

    /** Signs a new user in at the site, as the sign-in screen does, and returns its id. */
    private fun signIn(): Long {
        // A phone number from the clock, so each sign-in creates a new user.
        val phone = "0912${System.nanoTime() % 10_000_000}"
        val user = Site.addUser("User", phone, "password")
        val connection = URL("${site}auth_api.php").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("action=login&phone=$phone&password=password".toByteArray()) }
        // Copies the session cookie into the WebView's store, as the auth screen would.
        CookieManager.getInstance().setCookie(site, connection.getHeaderField("Set-Cookie"))
        connection.inputStream.close()
        return user
    }

    private fun activate(): Long = signIn().also {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        NotificationSync.activate(app, it)
    }

    /** Lets the push registration job run, as its network constraint would once online. */
    private fun runPushJob(): WorkInfo {
        val work = WorkManager.getInstance(app)
        // Takes the newest job under the unique name. Marking its constraints met lets it run
        // right away.
        val id = work.getWorkInfosForUniqueWork("zenneno_fcm_registration").get().last().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitUntil { work.getWorkInfoById(id).get()!!.state.isFinished }
        return work.getWorkInfoById(id).get()!!
    }

    /**
     * Null when the user has no registration.
     */
    private fun registered(user: Long) = Site.registrations().values.singleOrNull { it.userId == user }

    private fun baseline() {
        NotificationSync.refreshNow(app)
        // The sync is baselined once last_id has been written.
        waitUntil { syncPrefs.contains("last_id") }
    }

    /** Signs in, registers for push and sets the baseline; then FCM hands over a new notice's push. */
    private fun pushedNotice(link: String): Long = activate().also { user ->
        runPushJob()
        baseline()
        Robolectric.setupService(ParokFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage(Site.addNotification(user, "سفارش", "ارسال شد", link).second.single()))
    }

    @Test
    fun aPageWithTheDashboardUserActivatesItAsksOnceAndRefreshes() {
        val user = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = webOf(main)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // The script result arrives as a JSON string, so the id is wrapped in quotes.
        ScriptWebView.callbacks.last().onReceiveValue("\"$user\"")
        assertEquals(user, NotificationSync.accountId(app))
        // Request code 103 is used, and the asked flag is stored so the app asks only once.
        assertEquals(103, shadowOf(main).lastRequestedPermission.requestCode)
        assertTrue(app.getSharedPreferences("notification_permission", 0).getBoolean("asked", false))

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 0 is PERMISSION_GRANTED. A granted result starts a sync, which writes the baseline.
        main.onRequestPermissionsResult(103, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        waitUntil { syncPrefs.contains("last_id") }
    }

    @Test
    fun syncPostsEachNewNoticeOnceAndA401SignsOut() {
        val user = activate()
        // A notice added before the baseline must never be posted.
        Site.addNotification(user, "Old", "Before the baseline", "")
        baseline()
        assertEquals(0, notices.size)

        val (id) = Site.addNotification(user, "سفارش", "ارسال شد", "orders.php")
        NotificationSync.refreshNow(app)
        waitUntil { notices.size == 1 }
        // The tag joins a fixed prefix, the user id and the notice id.
        assertEquals("zenneno:$user:$id", notices.single().tag)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        NotificationSync.refreshNow(app)
        // Nothing is expected to appear, so the test waits a fixed time before checking that a
        // notice already shown is not posted again.
        Thread.sleep(300)
        assertEquals(0, notices.size)

        // With the session gone, sync clears the account and removes its notices.
        Site.signOut(user)
        NotificationSync.refreshNow(app)
        waitUntil { NotificationSync.accountId(app) == 0L && notices.isEmpty() }
    }

    @Test
    fun theWorkerRegistersTheTokenAgainOnANewOneAndSignOutUnregisters() {
        val user = activate()
        assertEquals(WorkInfo.State.SUCCEEDED, runPushJob().state)
        val state = AndroidPush.state(app)!!
        val registration = registered(user)!!
        // The site's stored registration matches the local push state and the current FCM token.
        assertEquals(state.binding, registration.binding)
        assertEquals(state.revision, registration.revision)
        assertEquals(FirebaseMessaging.getInstance().token.result, registration.token)

        val first = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zenneno_fcm_registration").get().single().id
        // A new token enqueues another job with a new id, which also succeeds.
        Robolectric.setupService(ParokFirebaseMessagingService::class.java).onNewToken("rotated")
        val again = runPushJob()
        assertNotEquals(first, again.id)
        assertEquals(WorkInfo.State.SUCCEEDED, again.state)

        NotificationSync.deactivate(app)
        // Deactivating removes the registration from the site.
        waitUntil { registered(user) == null }
    }

    @Test
    fun aPushPostsItsNoticeFetchesOneWithoutContentAndDropsAnotherBinding() {
        val user = activate()
        runPushJob()
        baseline()
        val service = Robolectric.setupService(ParokFirebaseMessagingService::class.java)

        val (first, pushes) = Site.addNotification(user, "پیام", "متن", "")
        service.onMessageReceived(RemoteMessage(pushes.single()))
        assertEquals(listOf("zenneno:$user:$first"), notices.map { it.tag })

        val (second, bare) = Site.addNotification(user, "از سایت", "بی‌محتوا", "")
        // A push without title and body is still posted once its content is fetched.
        service.onMessageReceived(RemoteMessage(bare.single() - setOf("title", "body")))
        assertEquals(setOf("zenneno:$user:$first", "zenneno:$user:$second"), notices.map { it.tag }.toSet())

        // A push carrying a different binding is dropped.
        val other = Site.addNotification(user, "قدیمی", "متن", "").second.single() + ("binding_id" to "a".repeat(64))
        service.onMessageReceived(RemoteMessage(other))
        assertEquals(2, notices.size)
    }

    @Test
    fun aTapOpensTheNoticeLinkOnlyForTheCurrentBinding() {
        val user = pushedNotice("orders.php?id=5")
        val tap = shadowOf(notices.single().notification.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("${site}orders.php?id=5", shadowOf(webOf(opened)).lastLoadedUrl)

        // The open_notifications extra opens the notifications page.
        val list = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("open_notifications", true)).setup().get()
        assertEquals("${site}notifications.php", shadowOf(webOf(list)).lastLoadedUrl)

        NotificationSync.deactivate(app)
        // Reactivating gives a new binding, so the old tap falls back to the launch page.
        NotificationSync.activate(app, user)
        val stale = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("${site}index.php?app_launch=1", shadowOf(webOf(stale)).lastLoadedUrl)
    }

    @Test
    fun aSecondAccountClearsTheFirstOnesNoticesAndBaseline() {
        pushedNotice("")
        assertEquals(1, notices.size)

        val second = signIn()
        // Activating a second account removes the first account's notices and sync state and binds
        // push to the new account.
        NotificationSync.activate(app, second)
        assertEquals(0, notices.size)
        assertTrue(!syncPrefs.contains("last_id") && !syncPrefs.contains("shown_ids"))
        assertNotNull(AndroidPush.state(app)?.takeIf { it.account == second })
    }
}
