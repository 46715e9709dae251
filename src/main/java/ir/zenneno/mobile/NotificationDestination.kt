/*
 * Maps a notification link to the URL to open, resolved against the site base, and returns the
 * notifications page whenever a check fails. Index-page links get an app_launch=1 query flag
 * added, with any fragment kept last.
 */
package ir.zenneno.mobile

import java.net.URI

object NotificationDestination {
    // Only same-origin HTTPS links under the base path are followed; anything else opens the notifications page.
    fun resolve(baseUrl: String, link: String): String {
        // The trailing slash makes relative links resolve under the base path; a malformed baseUrl
        // throws here, outside the try.
        val base = URI("${baseUrl.trimEnd('/')}/")
        val fallback = base.resolve("notifications.php").toString()
        return try {
            if (link.isBlank() || link.any { it.code in 0..31 || it == '\\' } || link.length > 2_048) {
                return fallback
            }
            val uri = base.resolve(link).normalize()
            val filename = uri.path.orEmpty().substringAfterLast('/').lowercase()
            val basePath = base.path.orEmpty()
            val pairs = uri.query.orEmpty().split('&')
            val insecureOrForeignOrigin = uri.scheme != "https" ||
                !uri.host.equals(base.host, ignoreCase = true) || uri.userInfo != null ||
                uri.port !in listOf(-1, 443) || !uri.path.startsWith(basePath)
            val suspiciousPath = uri.path.any { it.code in 0..31 || it == '\\' } ||
                uri.path.split('/').any { it == ".." || it == "." } || uri.path.startsWith("//")
            if (insecureOrForeignOrigin || suspiciousPath || filename in setOf(
                    "login.php", "register.php", "blog.php", "blog_post.php"
                )) {
                fallback
            } else if ((filename == "" || filename == "index.php") && "home=1" in pairs) {
                fallback
            } else if (filename == "" || filename == "index.php") {
                if ("app_launch=1" in pairs) {
                    uri.toString()
                } else uri.toString().substringBefore('#') +
                        (if (uri.rawQuery == null) "?" else "&") + "app_launch=1" +
                        uri.rawFragment?.let { "#$it" }.orEmpty()
            } else uri.toString()
        } catch (e: Exception) {
            // Parse and resolve errors from URI end up here and also yield the fallback.
            fallback
        }
    }
}
