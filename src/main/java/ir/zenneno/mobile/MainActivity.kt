/*
 * Hosts the site in one WebView that sits under a horizontal progress bar and a hidden error
 * panel. Main-frame navigations pass through shouldOverrideUrlLoading, which sends login,
 * registration, blog and public home pages to NativeAuthActivity, tags the index page with
 * app_launch=1, and hands outside https or mailto links to other apps. After each page finishes,
 * injected JavaScript reads a dashboard user id that starts NotificationSync, and it hides public
 * links. A web message bridge lets the page ask for a notification refresh. authOpen stops the
 * auth screen from opening twice and pauses notification work while it is up, and foreground gates
 * the bridge between onResume and onPause.
 */
package ir.zenneno.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

class MainActivity : Activity() {
    /**
     * Parsed once from BuildConfig.SITE_URL; its host decides what internal() accepts, and its
     * path is the root that sitePath() measures against.
     */
    private val home by lazy { Uri.parse(BuildConfig.SITE_URL) }
    private lateinit var web: WebView
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: LinearLayout
    /**
     * Pending upload callback from the page; it is answered with null or a result before it is
     * replaced or cleared.
     */
    private var chooser: ValueCallback<Array<Uri>>? = null
    /**
     * Set by showError and cleared when a page starts or on retry; while true the progress bar
     * stays hidden.
     */
    private var failed = false
    /**
     * True from openAuth until request 101 comes back in onActivityResult.
     */
    private var authOpen = false
    private var foreground = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotificationSync.removeLegacyJobs(this)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
        }
        errorPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(TextView(this@MainActivity).apply {
                text = "اتصال برقرار نشد. اینترنت را بررسی کنید."
            })
            addView(Button(this@MainActivity).apply {
                text = "تلاش دوباره"
                // Undoes showError and reloads whatever page the WebView was on.
                setOnClickListener {
                    failed = false
                    errorPanel.visibility = View.GONE
                    web.visibility = View.VISIBLE
                    web.reload()
                }
            })
        }
        web = WebView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // -1 is MATCH_PARENT and -2 WRAP_CONTENT; the WebView gets height 0 with weight 1, so
            // it fills the space the bar and panel leave.
            addView(progress, LinearLayout.LayoutParams(-1, -2))
            addView(errorPanel, LinearLayout.LayoutParams(-1, -2))
            addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // First-party cookies are kept so the site session survives, and third-party cookies
            // are refused.
            setAcceptThirdPartyCookies(web, false)
        }
        // The page posts "refresh" through this bridge when its realtime feed reports new notifications.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            val origin = "${home.scheme}://${home.host}"
            WebViewCompat.addWebMessageListener(
                web, "ParokNativeNotifications", setOf(origin)
            ) { view, message, sourceOrigin, isMainFrame, _ ->
                if (foreground && !authOpen && isMainFrame && internal(sourceOrigin)) {
                    val url = view.url
                    if (url != null && internal(Uri.parse(url)) && message.data == "refresh") {
                        NotificationSync.refreshNow(this)
                    }
                }
            }
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframe navigations load inside the WebView without these checks.
                if (!request.isForMainFrame) return false
                val uri = request.url
                return when {
                    // Login, registration and public pages go to the native auth screen.
                    internal(uri) -> when (val path = sitePath(uri)) {
                        "login.php", "register.php" -> {
                            openAuth(path == "register.php"); true
                        }
                        "blog.php", "blog_post.php" -> { openAuth(false); true }
                        "", "index.php" -> when {
                            // index.php?home=1 is the public landing page. Otherwise an untagged
                            // index is reloaded with app_launch=1, and the tagged reload then
                            // reaches else and loads, so there is no loop.
                            uri.getQueryParameter("home") == "1" -> { openAuth(false); true }
                            uri.getQueryParameter("app_launch") != "1" -> {
                                view.loadUrl(uri.buildUpon()
                                    .appendQueryParameter("app_launch", "1").build().toString())
                                true
                            }
                            else -> false
                        }
                        else -> false
                    }
                    // Non-internal https and mailto links open in another app; every other scheme
                    // is blocked by returning true without loading.
                    uri.scheme.equals("https", true) || uri.scheme.equals("mailto", true)
                        || uri.scheme.equals("", true) -> { openExternal(uri); true }
                    else -> true
                }
            }

            override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
                failed = false
                errorPanel.visibility = View.GONE
                web.visibility = View.VISIBLE
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only a failed main-frame load shows the error panel; failed subresources are
                // ignored.
                if (request.isForMainFrame) showError()
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse
            ) {
                // Main-frame 5xx responses count as failures; 4xx pages are shown as served.
                if (request.isForMainFrame && response.statusCode >= 500) showError()
            }

            override fun onPageFinished(view: WebView, url: String) {
                CookieManager.getInstance().flush()
                if (internal(Uri.parse(url)) && !authOpen) {
                    // The result comes back JSON-encoded, so quotes are trimmed: "\"42\"" becomes
                    // 42, and a missing element gives null, which toLongOrNull rejects.
                    view.evaluateJavascript(
                        "(function(){var e=document.querySelector('[data-dashboard-user-id]');return e ? e.getAttribute('data-dashboard-user-id') : null;})()"
                    ) { value ->
                        if (authOpen || view.url != url || isFinishing || isDestroyed) return@evaluateJavascript
                        val userId = value.trim('\"').toLongOrNull() ?: return@evaluateJavascript
                        // activate runs before refreshNow so that the refresh has a user to work
                        // for.
                        if (userId > 0) {
                            NotificationSync.activate(this@MainActivity, userId)
                            requestNotificationPermissionOnce()
                            NotificationSync.refreshNow(this@MainActivity)
                        }
                    }
                }
                // Runs after every page load; the window flags stop a second run in the same
                // document from registering the watcher or observer again. The bridge is wired
                // only when both ParokRealtime and the injected ParokNativeNotifications object
                // exist, and the MutationObserver hides matching links that are added later.
                view.evaluateJavascript("""
(function() {
    if (!window.__parokNativeNotifications && window.ParokRealtime && window.ParokNativeNotifications) {
        window.__parokNativeNotifications = true;
        window.ParokRealtime.watch('notifications', function () {
            window.ParokNativeNotifications.postMessage('refresh');
        });
    }
    if (window.__parokAppNavigationFilter) return;
    window.__parokAppNavigationFilter = true;
    function hidePublicLinks() {
        document.querySelectorAll('a[href]').forEach(function(a) {
            try {
                var u = new URL(a.href, location.href);
                var name = u.pathname.split('/').pop();
                if (u.origin === location.origin &&
                    ((name === 'index.php' || name === '') && u.searchParams.get('home') === '1' ||
                     name === 'blog.php' || name === 'blog_post.php')) a.style.display = 'none';
            } catch (_) {}
        });
    }
    hidePublicLinks();
    new MutationObserver(hidePublicLinks).observe(document.documentElement, {childList: true, subtree: true});
})();
""".trimIndent(), null)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar hides at 100% or after a failure, and shows again on the next progress
                // under 100.
                progress.visibility = if (newProgress == 100 || failed) View.GONE else View.VISIBLE
            }

            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // A still-pending callback is answered with null before the new one is stored.
                chooser?.onReceiveValue(null); chooser = callback
                return try {
                    // Request code 100 is matched in onActivityResult.
                    startActivityForResult(params.createIntent(), 100); true
                } catch (_: ActivityNotFoundException) {
                    // With no picker app installed, the callback is answered with null and cleared
                    // at once.
                    chooser = null; callback.onReceiveValue(null); false
                }
            }
        }
        // Only https downloads go to an outside app; other schemes are ignored.
        web.setDownloadListener { url, _, _, _, _ ->
            Uri.parse(url).takeIf { it.scheme.equals("https", true) }?.let(::openExternal)
        }
        // When saved WebView history is restored, the current page is kept and no first URL is
        // loaded.
        savedInstanceState?.let { if (web.restoreState(it) != null) return }
        // A notification deep link comes first, then the open_notifications extra, then the tagged
        // index, which shouldOverrideUrlLoading will not tag again.
        val deepLink = NotificationSync.destination(this, intent)
        if (deepLink != null) web.loadUrl(deepLink)
        else if (intent.getBooleanExtra("open_notifications", false)) openNotifications()
        else web.loadUrl(home.buildUpon().appendEncodedPath("index.php").appendQueryParameter("app_launch", "1").build().toString())
    }

    override fun onResume() {
        super.onResume()
        // foreground is set before the refresh so that bridge messages are accepted from here on.
        foreground = true
        NotificationSync.refreshNow(this)
        AndroidPush.schedule(this)
    }

    override fun onPause() { foreground = false; super.onPause() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the newest intent; if it carries neither target, the
        // current page stays.
        setIntent(intent)
        val deepLink = NotificationSync.destination(this, intent)
        if (deepLink != null) web.loadUrl(deepLink)
        else if (intent.getBooleanExtra("open_notifications", false)) openNotifications()
    }

    private fun openNotifications() {
        web.loadUrl(home.buildUpon().appendEncodedPath("notifications.php").build().toString())
    }

    private fun requestNotificationPermissionOnce() {
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission to ask for.
        if (Build.VERSION.SDK_INT < 33 || NotificationSync.permitted(this)) return
        val preferences = getSharedPreferences("notification_permission", MODE_PRIVATE)
        if (preferences.getBoolean("asked", false)) return
        // The flag is saved before the prompt, so it is shown at most once whatever the user
        // answers.
        preferences.edit().putBoolean("asked", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 103)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Refreshes and reschedules whether or not the permission was granted.
        if (requestCode == 103) {
            NotificationSync.refreshNow(this)
            AndroidPush.schedule(this)
        }
    }

    private fun showError() {
        failed = true; progress.visibility = View.GONE; web.visibility = View.GONE
        errorPanel.visibility = View.VISIBLE
    }

    // Path of the URI relative to the site root, or null when it lies outside it.
    private fun sitePath(uri: Uri): String? {
        // With a home path of "/app/" or "/app" the root is "/app/": "/app" gives "",
        // "/app/login.php" gives "login.php", and "/other" gives null.
        val root = "${(home.path ?: "/").trimEnd('/')}/"
        return when {
            uri.path == root.dropLast(1) -> ""
            uri.path?.startsWith(root) == true -> uri.path?.removePrefix(root)
            else -> null
        }
    }

    /**
     * Needs https, the home host (case-insensitive), the default or 443 port and no user info;
     * subdomains do not match.
     */
    private fun internal(uri: Uri) = uri.scheme.equals("https", true)
        && uri.host.equals(home.host, true) && (uri.port == -1 || uri.port == 443)
        && uri.userInfo == null

    private fun openExternal(uri: Uri) = try {
        // CATEGORY_BROWSABLE limits the target to activities that accept browsable links.
        startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
    } catch (_: ActivityNotFoundException) {
        // When no app can open the link, a long toast is shown instead of throwing.
        Toast.makeText(this, "برنامه\u200cای برای باز کردن پیوند پیدا نشد", Toast.LENGTH_LONG).show()
    }

    private fun openAuth(register: Boolean) {
        // Prevents a second auth launch while one is pending.
        if (authOpen) return
        NotificationSync.deactivate(this)
        authOpen = true
        startActivityForResult(Intent(this, NativeAuthActivity::class.java)
            .putExtra("register", register), 101)
    }

    @Deprecated("Android callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseResult yields the chosen URIs, or null when the picker was cancelled.
        if (requestCode == 100) {
            chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            chooser = null
        }
        if (requestCode == 101) {
            authOpen = false
            // On success cookies are flushed so the new session is visible to the WebView; any
            // other result finishes this activity.
            if (resultCode == RESULT_OK) {
                CookieManager.getInstance().flush()
                val destination = data?.getStringExtra("destination")
                // The destination is used only if internal(), and it gets app_launch=1; otherwise
                // the tagged index is loaded.
                val target = if (!destination.isNullOrBlank() && internal(Uri.parse(destination))) {
                    Uri.parse(destination).buildUpon().appendQueryParameter("app_launch", "1")
                        .build().toString()
                } else {
                    home.buildUpon().appendEncodedPath("index.php")
                        .appendQueryParameter("app_launch", "1").build().toString()
                }
                web.visibility = View.VISIBLE; errorPanel.visibility = View.GONE
                web.loadUrl(target)
            } else {
                finish()
            }
        }
    }

    /**
     * Saves WebView history so that onCreate can restore it.
     */
    override fun onSaveInstanceState(outState: Bundle) { web.saveState(outState); super.onSaveInstanceState(outState) }
    @Deprecated("Android callback")
    override fun onBackPressed() {
        // Back first hides the error panel, then goes back in the WebView, or leaves the activity
        // when there is no history.
        if (errorPanel.visibility == View.VISIBLE) {
            errorPanel.visibility = View.GONE; web.visibility = View.VISIBLE
        }
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
    /**
     * Answers any pending upload and destroys the WebView before the activity goes away.
     */
    override fun onDestroy() { chooser?.onReceiveValue(null); chooser = null; web.destroy(); super.onDestroy() }
}
