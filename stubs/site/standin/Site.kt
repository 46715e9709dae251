// Stand-in for the site's PHP back end at BuildConfig.SITE_URL, which can't be had here: a small
// working server on 127.0.0.1 for just the endpoints that the app calls (auth_api.php,
// notifications_api.php, android_push_api.php), its state in memory, and the site's own side as
// plain calls. Once started, https URLs of SITE_URL's host reach it; nothing reaches any other host.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import ir.zenneno.mobile.BuildConfig
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request is answered under the object's lock, which the public methods also take, so the
 * server's threads and the test's own calls never change the lists and maps at the same time. A
 * request finds its session by the PHPSESSID cookie; if there is none, a new session is made and
 * its cookie is set in the reply. The path under SITE_URL then picks auth, notifications or push.
 * An unknown path gives 404, and an exception in a handler gives 500, both with ok false.
 */
object Site {
    class User(val id: Long, val name: String, val phone: String, val password: String)
    class Notification(val id: Long, val userId: Long, val title: String, val body: String, val link: String, var read: Boolean = false)
    class Registration(val userId: Long, val binding: String, val revision: Long, val token: String)
    private class Session(val id: String, val csrf: String = random(16)) {
        var userId = 0L
        var pending: Triple<String, String, String>? = null
        var code = ""
        var codeCreated = 0L
        var codeExpires = 0L
    }

    const val COOLDOWN_SECONDS = 60L
    private val CODE_LIFETIME = TimeUnit.MINUTES.toMillis(2)
    private const val PORT_PROPERTY = "standin.site.port"
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val notifications = mutableListOf<Notification>()
    private val sessions = mutableMapOf<String, Session>()
    private val outbox = mutableListOf<Pair<String, String>>()
    private val registrations = mutableMapOf<String, Registration>()
    private var server: HttpServer? = null

    /** Starts the server once and points SITE_URL's host at it; returns its loopback address. */
    @Synchronized
    fun start(): String {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> synchronized(this@Site) { answer(exchange) } }
            start()
        }
        server = running
        // A JVM takes one stream handler factory. Another load of this class finds it set, so the
        // handler reads the port from a system property, which every class loader shares.
        System.setProperty(PORT_PROPERTY, running.address.port.toString())
        // URL.setURLStreamHandlerFactory throws an Error once a factory is set in the JVM, so a
        // later start keeps the first factory. That factory's handler still finds the current port
        // through the property set above.
        try {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") SiteHandler() else null }
        } catch (_: Error) {
        }
        return "http://127.0.0.1:${running.address.port}/"
    }

    /**
     * Unlike the JVM's own https handler, which opens a TLS connection to the URL's host, this one
     * sends the request as plain http to the loopback server, keeping only url.file (the path and
     * query). It throws IOException for any host other than SITE_URL's, and the host comparison
     * ignores case.
     */
    private class SiteHandler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (!url.host.equals(URI(BuildConfig.SITE_URL).host, true)) {
                throw IOException("Only the site stand-in can be reached here: ${url.host}")
            }
            val port = System.getProperty(PORT_PROPERTY).toInt()
            return URL("http", "127.0.0.1", port, url.file).openConnection()
        }
    }

    @Synchronized
    fun addUser(name: String, phone: String, password: String): Long =
        User(users.size + 1L, name, phone, password).also { users += it }.id

    /** Adds a notice; returns its id and the FCM data message that the site pushes to each registration of its user. */
    @Synchronized
    fun addNotification(userId: Long, title: String, body: String, link: String): Pair<Long, List<Map<String, String>>> {
        val notice = Notification(notifications.size + 1L, userId, title, body, link).also { notifications += it }
        return notice.id to registrations.values.filter { it.userId == userId }.map {
            mapOf(
                "user_id" to userId.toString(), "notification_id" to notice.id.toString(),
                "binding_id" to it.binding, "title" to title, "body" to body, "url" to link,
            )
        }
    }

    /** The SMS messages sent so far, as (phone, text). */
    @Synchronized
    fun smsOutbox(): List<Pair<String, String>> = outbox.toList()

    /** Push registrations at the site, by installation id. */
    @Synchronized
    fun registrations(): Map<String, Registration> = registrations.toMap()

    /** Signs out every session of the user, as signing out on another device would. */
    @Synchronized
    fun signOut(userId: Long) = sessions.values.filter { it.userId == userId }.forEach { it.userId = 0 }

    private fun random(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun answer(exchange: HttpExchange) {
        val form = if (exchange.requestMethod == "POST") {
            parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } else {
            parse(exchange.requestURI.rawQuery.orEmpty())
        }
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("PHPSESSID=") }?.substringAfter('=')
        val session = sessions[cookie] ?: Session(random(16)).also {
            sessions[it.id] = it
            exchange.responseHeaders.add("Set-Cookie", "PHPSESSID=${it.id}; Path=/; Secure; HttpOnly")
        }
        val (status, body) = try {
            when (exchange.requestURI.path.removePrefix(URI(BuildConfig.SITE_URL).path)) {
                "auth_api.php" -> 200 to auth(session, form)
                "notifications_api.php" -> notifications(session, form)
                "android_push_api.php" -> push(session, form, exchange.requestMethod == "POST")
                else -> 404 to JSONObject().put("ok", false)
            }
        } catch (_: Exception) {
            500 to JSONObject().put("ok", false)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(encoded: String): Map<String, String> = encoded.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun failure(error: String) = JSONObject().put("ok", false).put("error", error)

    private fun signedIn(session: Session, userId: Long): JSONObject {
        session.userId = userId
        session.pending = null
        return JSONObject().put("ok", true).put("destination", "${BuildConfig.SITE_URL}index.php")
    }

    private fun auth(session: Session, form: Map<String, String>): JSONObject {
        val now = System.currentTimeMillis()
        val phone = form["phone"].orEmpty()
        val pending = session.pending
        return when (form["action"]) {
            "login" -> users.firstOrNull { it.phone == phone && it.password == form["password"] }
                ?.let { signedIn(session, it.id) } ?: failure("شماره موبایل یا رمز عبور اشتباه است.")
            "register" -> when {
                listOf("name", "phone", "password").any { form[it].isNullOrBlank() } -> failure("همه‌ی خانه‌ها را پر کنید.")
                users.any { it.phone == phone } -> failure("این شماره موبایل قبلاً ثبت شده است.")
                pending?.second == phone && now < session.codeCreated + COOLDOWN_SECONDS * 1000 -> otp(session)
                else -> {
                    session.pending = Triple(form.getValue("name"), phone, form.getValue("password"))
                    sendCode(session, now)
                }
            }
            "verify" -> when {
                pending == null -> failure("ابتدا ثبت‌نام کنید.")
                form["code"] != session.code || now > session.codeExpires -> failure("کد تأیید اشتباه یا منقضی شده است.")
                users.any { it.phone == pending.second } -> failure("این شماره موبایل قبلاً ثبت شده است.")
                else -> signedIn(session, addUser(pending.first, pending.second, pending.third))
            }
            "resend" -> when {
                pending == null -> failure("ابتدا ثبت‌نام کنید.")
                now < session.codeCreated + COOLDOWN_SECONDS * 1000 -> failure("برای ارسال دوباره کمی صبر کنید.")
                else -> sendCode(session, now)
            }
            else -> failure("درخواست نامعتبر است.")
        }
    }

    private fun sendCode(session: Session, now: Long): JSONObject {
        session.code = (random.nextInt(900_000) + 100_000).toString()
        session.codeCreated = now
        session.codeExpires = now + CODE_LIFETIME
        outbox += session.pending!!.second to "پاروک‌لند\nکد تأیید شما: ${session.code}"
        return otp(session)
    }

    private fun otp(session: Session) = JSONObject().put("ok", true).put(
        "otp", JSONObject().put("expires_at", session.codeExpires).put("created_at", session.codeCreated)
            .put("cooldown", COOLDOWN_SECONDS),
    )

    private fun notifications(session: Session, form: Map<String, String>): Pair<Int, JSONObject> {
        if (session.userId == 0L) return 401 to failure("unauthorized")
        val rows = notifications.filter { it.userId == session.userId }.sortedByDescending { it.id }
            .take(form["limit"]?.toIntOrNull() ?: 20).map {
                JSONObject().put("id", it.id).put("user_id", it.userId).put("is_read", it.read)
                    .put("title", it.title).put("body", it.body).put("link", it.link)
            }
        return 200 to JSONObject().put("ok", true).put("notifications", JSONArray(rows))
    }

    private fun push(session: Session, form: Map<String, String>, post: Boolean): Pair<Int, JSONObject> {
        if (session.userId == 0L) return 401 to failure("unauthorized")
        if (!post) return 200 to JSONObject().put("ok", true).put("user_id", session.userId).put("csrf_token", session.csrf)
        if (form["csrf_token"] != session.csrf) return 403 to failure("csrf")
        val action = form["action"]
        val installation = form["installation_id"].orEmpty()
        val binding = form["binding_id"].orEmpty()
        val revision = form["revision"]?.toLongOrNull()
        if (action !in setOf("register", "unregister") || installation.isEmpty() || binding.isEmpty() ||
            revision == null || (action == "register" && form["token"].isNullOrEmpty())) {
            return 400 to failure("missing field")
        }
        if (revision >= (registrations[installation]?.revision ?: Long.MIN_VALUE)) {
            if (action == "register") {
                registrations[installation] = Registration(session.userId, binding, revision, form.getValue("token"))
            } else {
                registrations.remove(installation)
            }
        }
        return 200 to JSONObject().put("ok", true)
    }
}
