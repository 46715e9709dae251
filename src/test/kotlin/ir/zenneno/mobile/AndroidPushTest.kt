/*
 * Robolectric tests of how AndroidPush schedules its unique registration job, and of how
 * AndroidPushRegistrationWorker turns the site's status codes into WorkManager results. setUp
 * starts Site, resets WorkManager, grants the notification permission and activates account 7.
 * Each test therefore starts with one registration job enqueued, which the first assertion checks.
 */
package ir.zenneno.mobile

import android.Manifest
import android.webkit.CookieManager
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Site

@RunWith(RobolectricTestRunner::class)
class AndroidPushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the preferences again and sees writes made by the code under
     * test.
     */
    private val prefs get() = app.getSharedPreferences("android_push", 0)

    @Before
    fun setUp() {
        Site.start()
        initWorkManager()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AndroidPush.activate(app, 7)
    }

    /**
     * Counts only ENQUEUED jobs under the unique name, so finished or cancelled ones don't count.
     */
    private fun pending() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zenneno_fcm_registration").get()
        .count { it.state == WorkInfo.State.ENQUEUED }

    @Test
    fun scheduleWaitsTwelveHoursAfterARegistrationUnlessForced() {
        assertEquals(1, pending())
        WorkManager.getInstance(app).cancelAllWork().result.get()
        val now = System.currentTimeMillis()
        // Eleven hours after a registration, a plain schedule adds nothing but a forced one does.
        // At twelve hours a plain schedule enqueues again.
        prefs.edit().putLong("registered_at", now - TimeUnit.HOURS.toMillis(11)).commit()
        AndroidPush.schedule(app)
        assertEquals(0, pending())
        AndroidPush.schedule(app, force = true)
        assertEquals(1, pending())
        WorkManager.getInstance(app).cancelAllWork().result.get()
        prefs.edit().putLong("registered_at", now - TimeUnit.HOURS.toMillis(12)).commit()
        AndroidPush.schedule(app)
        assertEquals(1, pending())
    }

    @Test
    fun theWorkerSucceedsOnAuthRejectionsFailsOn400AndRetriesOtherwise() {
        // A site that names this account and answers each registration with the given status.
        var status = 200
        // Port 0 lets the system pick a free port. A GET answers as signed-in account 7 with a
        // token, and any other method gets the current status.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = if (exchange.requestMethod == "GET") """{"ok":true,"user_id":7,"csrf_token":"t"}""" else "{}"
                // The body is ASCII, so its character count equals its byte count.
                exchange.sendResponseHeaders(if (exchange.requestMethod == "GET") 200 else status, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val sitePort = System.getProperty("standin.site.port")
        // Saves the property and points it at this server's port. The finally block puts the saved
        // value back.
        System.setProperty("standin.site.port", server.address.port.toString())
        // Gives the worker a session cookie for the site.
        CookieManager.getInstance().setCookie(BuildConfig.SITE_URL, "PHPSESSID=s")
        val executor = Executors.newSingleThreadExecutor()
        try {
            // 401 and 403 succeed, 400 fails, 500 asks for a retry, and 200 succeeds.
            for ((answer, expected) in listOf(401 to Result.success(), 403 to Result.success(),
                    400 to Result.failure(), 500 to Result.retry(), 200 to Result.success())) {
                status = answer
                val worker = TestWorkerBuilder.from(app, AndroidPushRegistrationWorker::class.java, executor).build()
                // doWork runs on the executor, off the test thread, and the test waits for its
                // result.
                assertEquals("status $answer", expected, executor.submit<Result> { worker.doWork() }.get())
                // Only a 200 leaves registered_at behind.
                assertEquals(answer == 200, prefs.contains("registered_at"))
            }
        } finally {
            System.setProperty("standin.site.port", sitePort)
            server.stop(0)
        }
    }
}
