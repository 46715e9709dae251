/*
 * Shared test helpers for fake WebView requests, a fresh WorkManager and a walk over the view
 * tree, used by the other test classes. Also holds tests of MainActivity's launch page, its error
 * screen with retry, and how its WebViewClient routes links. viewsOf gathers the views one tree
 * level at a time, stopping at the first level with no children.
 */
package ir.zenneno.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A main-frame request for the WebViewClient, as the WebView hands it over. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    // Every fake request is a GET with a user gesture that is not a redirect. Only the URL and
    // whether it targets the main frame vary.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Sets WorkManager up afresh, running work off the main thread as a device does. */
fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
    RuntimeEnvironment.getApplication(),
    Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build(),
)

/** Every view on the activity's screen, parents first. */
fun viewsOf(activity: Activity): List<View> = generateSequence(listOf(activity.window.decorView)) { views ->
    views.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount) { g.getChildAt(it) } }.orEmpty() }
        .takeIf { it.isNotEmpty() }
}.flatten().toList()

/**
 * Throws if the screen holds no WebView.
 */
fun webOf(activity: Activity): WebView = viewsOf(activity).filterIsInstance<WebView>().first()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = BuildConfig.SITE_URL

    @Before
    fun setUp() { initWorkManager() }

    @Test
    fun startLoadsTheLaunchPageAndRetriesAfterAnError() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(webOf(activity))
        // On start the WebView loads the launch page, which is index.php with app_launch=1.
        assertEquals("${site}index.php?app_launch=1", web.lastLoadedUrl)

        // A 503 on the main frame hides the WebView and shows the row that holds the retry button.
        web.webViewClient.onReceivedHttpError(webOf(activity), request(web.lastLoadedUrl),
            WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null))
        assertEquals(View.GONE, webOf(activity).visibility)
        val retry = viewsOf(activity).filterIsInstance<android.widget.Button>().first()
        assertEquals(View.VISIBLE, (retry.parent as View).visibility)
        retry.performClick()
        // Retry reloads exactly once and swaps the two views back.
        assertEquals(1, web.reloadInvocations)
        assertEquals(View.VISIBLE, webOf(activity).visibility)
        assertEquals(View.GONE, (retry.parent as View).visibility)
    }

    @Test
    fun linksAreRoutedToTheAuthScreenTheLaunchPageOrTheSystem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val view = webOf(activity)
        val client = shadowOf(view).webViewClient
        val app = shadowOf(activity)

        // login.php and register.php open the auth screen with the matching register flag, and
        // blog.php opens it in sign-in mode. The default !register makes a missing extra fail.
        for ((path, register) in listOf("login.php" to false, "register.php" to true, "blog.php" to false)) {
            assertTrue(client.shouldOverrideUrlLoading(view, request(site + path)))
            val auth = app.nextStartedActivity
            assertEquals(NativeAuthActivity::class.java.name, auth.component?.className)
            assertEquals(register, auth.getBooleanExtra("register", !register))
            // Hands each auth screen an OK result before the next link is tried.
            app.receiveResult(auth, Activity.RESULT_OK, Intent())
        }

        // A site index link without the marker is taken over and reloaded with app_launch=1 added
        // after its query.
        assertTrue(client.shouldOverrideUrlLoading(view, request("${site}index.php?tab=2")))
        assertEquals("${site}index.php?tab=2&app_launch=1", shadowOf(view).lastLoadedUrl)
        // The marked launch page and other site pages are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(view, request("${site}index.php?app_launch=1")))
        assertFalse(client.shouldOverrideUrlLoading(view, request("${site}cart.php")))

        // A link to another host is handed to the system as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/page")))
        val outside = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://elsewhere.example/page", outside.dataString)

        // An intent: link is consumed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(view, request("intent://scan#Intent;end")))
        assertNull(app.nextStartedActivity)
    }
}
