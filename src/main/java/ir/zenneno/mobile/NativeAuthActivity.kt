/*
 * Builds a sign-in and registration screen in code, sends it to the site's auth endpoint on a
 * background thread, and returns the destination the site chooses to the caller. Every screen is
 * rebuilt inside one vertical root. showForm draws the form. When an answer carries an otp object,
 * showCodeStep replaces the form with a six-digit code step that runs a countdown and can fill the
 * code from an incoming SMS. submit passes the fields to post on a single worker thread. handle
 * then runs on the main thread and shows an error, shows the code step, or finishes with
 * RESULT_OK. stopCodeStep has to run before each rebuild so that an earlier code step's timer and
 * receiver don't outlive its views.
 */
package ir.zenneno.mobile

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

class NativeAuthActivity : Activity() {
    /**
     * Holds the countdown that showCodeStep posts. stopCodeStep removes every callback and message
     * on it, so nothing posted here survives a screen change or onDestroy.
     */
    val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Public because the companion's refreshLabel reads it through the activity reference. It is
     * also the fill and stroke of every button.
     */
    val copper = Color.rgb(0xB8, 0x73, 0x33)
    private val soft = Color.rgb(0xFA, 0xF6, 0xF1)
    private val line = Color.rgb(0xD9, 0xCF, 0xC4)
    /**
     * One thread, so requests run one at a time in the order submitted. onDestroy shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var root: LinearLayout
    private lateinit var message: TextView
    /**
     * Starts from the intent extra and is flipped by the link under the form. It decides both the
     * fields shown and the action sent.
     */
    private var register = false
    /**
     * Non-null only while a code step is on screen. stopCodeStep unregisters it and clears it.
     */
    private var smsReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An intent without the extra opens the sign-in form.
        register = intent.getBooleanExtra("register", false)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        // Only root is cleared and refilled between screens. The ScrollView stays, so tall forms
        // on small screens can still scroll.
        setContentView(ScrollView(this).apply { addView(root) })
        showForm()
    }

    private fun showForm() {
        // Also empties root, so switching modes or coming back from a code step always starts from
        // a blank screen.
        stopCodeStep()
        header(if (register) "ساخت حساب کاربری" else "ورود به حساب")
        // The name field exists only in register mode. In sign-in mode it is null and
        // listOfNotNull drops it.
        val name = if (register) {
            field(R.drawable.auth_person, "نام و نام خانوادگی", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        } else null
        val phone = field(R.drawable.auth_phone, "شماره موبایل", InputType.TYPE_CLASS_PHONE)
        val password = field(R.drawable.auth_lock, "رمز عبور", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, true)
        addMessage()
        addButton(if (register) "ثبت‌نام" else "ورود") {
            // Keeps the on-screen order, for example name, phone, password when registering, or
            // just phone and password when signing in.
            val fields = listOfNotNull(name?.let { "name" to it }, "phone" to phone, "password" to password)
            // isBlank treats whitespace-only input as empty, and then no request is sent.
            if (fields.any { it.second.text.isBlank() }) {
                showMessage("همه‌ی خانه‌ها را پر کنید.")
            } else {
                // The action pair goes first. Registering as "A" with phone "0912" and password
                // "p" sends action=register, name=A, phone=0912, password=p.
                submit(listOf("action" to if (register) "register" else "login") +
                    fields.map { it.first to it.second.text.toString() })
            }
        }
        root.addView(TextView(this).apply {
            text = if (register) "حساب دارید؟ وارد شوید" else "حساب ندارید؟ ثبت‌نام کنید"
            setTextColor(copper)
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, dp(16))
            // The form is rebuilt with new EditTexts, so anything already typed is discarded.
            setOnClickListener { register = !register; showForm() }
        })
    }

    private fun showCodeStep(otp: JSONObject) {
        stopCodeStep()
        header("کد تأیید پیامک‌شده را وارد کنید")
        // Six display boxes that are passed, together with the real entry, to OtpDigitWatcher.
        val digits = List(6) {
            TextView(this).apply { gravity = Gravity.CENTER; textSize = 20f; background = shape(soft, 12, line) }
        }
        root.addView(LinearLayout(this).apply {
            // Left to right, so the boxes read in digit order even though root is right to left.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            digits.forEach {
                addView(it, LinearLayout.LayoutParams(0, dp(48), 1f).apply { setMargins(dp(4), 0, dp(4), 0) })
            }
        })
        val entry = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // The filter caps input at six characters, so the check on the confirm button only
            // catches codes that are too short.
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "کد ۶ رقمی"
            gravity = Gravity.CENTER
        }
        entry.addTextChangedListener(OtpDigitWatcher(digits, this, soft, line))
        root.addView(entry)
        val countdown = TextView(this).apply { gravity = Gravity.CENTER }
        root.addView(countdown)
        addMessage()
        addButton("تأیید") {
            if (entry.text.length != 6) showMessage("کد ۶ رقمی را کامل وارد کنید.")
            else submit(listOf("action" to "verify", "code" to entry.text.toString()))
        }
        // The label starts empty. The button is handed to OtpCountdownRunnable along with the
        // otp's time values.
        val resend = addButton("") { submit(listOf("action" to "resend")) }
        // optLong gives 0 for a missing key, so an otp object without expires_at, created_at or
        // cooldown passes 0 for that value.
        timerHandler.post(OtpCountdownRunnable(
            otp.optLong("expires_at"), countdown,
            otp.optLong("created_at"), otp.optLong("cooldown"), resend, this
        ))
        // Permission is requested only when it is missing. The receiver below is registered either
        // way, and without the grant the code has to be typed by hand.
        if (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECEIVE_SMS), 104)
        }
        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A long SMS arrives in several parts, so the bodies are joined before parsing. An
                // intent with no messages is ignored.
                val text = Telephony.Sms.Intents.getMessagesFromIntent(intent)
                    ?.joinToString("") { it.messageBody.orEmpty() } ?: return
                // The entry is filled only when SmsCodeParser finds a code. The cursor is then
                // moved to the end of the inserted text.
                SmsCodeParser.parse(text)?.let { entry.setText(it); entry.setSelection(it.length) }
            }
        }.also { registerReceiver(it, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) }
    }

    private fun stopCodeStep() {
        // A null token removes every pending callback and message on the handler.
        timerHandler.removeCallbacksAndMessages(null)
        // Unregistering the same receiver twice would throw, which is why the field is cleared
        // right after.
        smsReceiver?.let { unregisterReceiver(it) }
        smsReceiver = null
        root.removeAllViews()
    }

    private fun header(title: String) {
        root.addView(ImageView(this).apply { setImageResource(R.drawable.auth_logo) },
            LinearLayout.LayoutParams(dp(96), dp(96)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        root.addView(TextView(this).apply {
            text = title; textSize = 20f; gravity = Gravity.CENTER; setPadding(0, dp(16), 0, dp(16))
        })
    }

    private fun field(icon: Int, hint: String, type: Int, secret: Boolean = false): EditText {
        val floating = TextView(this).apply { textSize = 12f; setPadding(dp(8), dp(8), dp(8), dp(4)) }
        // Removes the EditText's own background, because the surrounding row draws the rounded
        // border.
        val entry = EditText(this).apply { inputType = type; background = null }
        root.addView(floating)
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = shape(soft, 12, line)
            setPadding(dp(12), 0, dp(12), 0)
            addView(ImageView(this@NativeAuthActivity).apply { setImageResource(icon) }, LinearLayout.LayoutParams(dp(24), dp(24)))
            // Zero width with weight 1 and wrap-content height (-2), so the entry fills whatever
            // space the icon and the eye button leave.
            addView(entry, LinearLayout.LayoutParams(0, -2, 1f))
            if (secret) addView(ImageButton(this@NativeAuthActivity).apply {
                setImageResource(R.drawable.auth_eye)
                background = null
                setOnClickListener {
                    // Switches between hidden and plain text, then moves the cursor back to the
                    // end of the text.
                    entry.transformationMethod = if (entry.transformationMethod is PasswordTransformationMethod) null
                    else PasswordTransformationMethod.getInstance()
                    entry.setSelection(entry.text.length)
                }
            }, LinearLayout.LayoutParams(dp(40), dp(40)))
        })
        // The label is refreshed on every text change and every focus change. It is also refreshed
        // once right away, so a fresh empty field shows its hint inside.
        entry.addTextChangedListener(LabelTextWatcher(entry, floating, hint, this))
        entry.setOnFocusChangeListener { _, _ -> refreshLabel(entry, floating, hint, this) }
        refreshLabel(entry, floating, hint, this)
        return entry
    }

    private fun addMessage() {
        // Each screen creates a new message view, and showMessage always writes to the latest one.
        message = TextView(this).apply { setTextColor(Color.rgb(0xC6, 0x28, 0x28)); gravity = Gravity.CENTER }
        root.addView(message)
    }

    private fun addButton(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setTextColor(Color.WHITE)
        background = shape(copper, 12, copper)
        setOnClickListener { onClick() }
    }.also { root.addView(it, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) }) }

    private fun showMessage(text: String) { message.text = text }

    fun shape(fill: Int, radius: Int, stroke: Int): Drawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), stroke)
    }

    /**
     * The result is truncated, not rounded. At density 2.75, dp(24) is 66, and at density 0.75,
     * dp(1) becomes 0.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun submit(fields: List<Pair<String, String>>) {
        // Clears the previous error before the new request starts.
        showMessage("")
        executor.execute {
            val answer = try {
                post(fields)
            } catch (_: Exception) {
                JSONObject().put("ok", false).put("error", "اتصال برقرار نشد. اینترنت را بررسی کنید.")
            }
            // Skipped once the activity is finishing or destroyed, because its views are no longer
            // in use.
            runOnUiThread { if (!isFinishing && !isDestroyed) handle(answer) }
        }
    }

    private fun handle(answer: JSONObject) {
        // Null when the answer has no otp object.
        val otp = answer.optJSONObject("otp")
        when {
            // A false ok wins even if otp is present. A blank error falls back to a generic
            // message.
            !answer.optBoolean("ok") -> showMessage(answer.optString("error").ifBlank { "خطایی رخ داد. دوباره تلاش کنید." })
            otp != null -> showCodeStep(otp)
            else -> {
                // A success without otp ends the screen. If destination is missing, optString
                // passes an empty string.
                setResult(RESULT_OK, Intent().putExtra("destination", answer.optString("destination")))
                finish()
            }
        }
    }

    // Sends the form with the site's cookies and keeps the session cookie that the answer sets.
    private fun post(fields: List<Pair<String, String>>): JSONObject {
        val cookies = CookieManager.getInstance()
        val site = BuildConfig.SITE_URL
        val endpoint = Uri.parse(site).buildUpon().appendEncodedPath("auth_api.php").build().toString()
        // Form encoding, where each key and value is encoded separately. A password "a&b" is sent
        // as password=a%26b.
        val body = fields.joinToString("&") {
            "${URLEncoder.encode(it.first, "UTF-8")}=${URLEncoder.encode(it.second, "UTF-8")}"
        }
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed. A 3xx reply is read like any other status below 400.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            // Sends the WebView's cookies for the site, so the request belongs to the same session
            // as the web pages.
            cookies.getCookie(site)?.let { connection.setRequestProperty("Cookie", it) }
            connection.setRequestProperty("Accept", "application/json")
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the status completes the exchange before the cookies and body are read.
            val status = connection.responseCode
            // The header name is matched ignoring case. The status line, which sits under a null
            // key, fails the match. Each Set-Cookie value is stored for the site.
            connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten()
                .forEach { cookies.setCookie(site, it) }
            // Writes the cookies to storage so the WebView has the new session once this screen
            // closes.
            cookies.flush()
            // Error statuses are still read, so the site's JSON error message reaches handle. A
            // null error stream throws and becomes the connection message in submit.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            return JSONObject(stream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

    override fun onDestroy() {
        // Tears down the timer and receiver first. A request already running may still finish, but
        // its result is dropped by the isDestroyed check in submit.
        stopCodeStep()
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        // The hint stands inside the field until it has text or focus, then moves to the label above.
        fun refreshLabel(entry: EditText, floating: TextView, hint: String, activity: NativeAuthActivity) {
            // Example: an empty, unfocused field shows the hint inside and a blank label. Once it
            // is focused or has text, the hint moves to the label, in copper while focused and
            // grey otherwise.
            val raised = entry.text.isNotEmpty() || entry.hasFocus()
            floating.text = if (raised) hint else ""
            floating.setTextColor(if (entry.hasFocus()) activity.copper else Color.GRAY)
            entry.hint = if (raised) "" else hint
        }

        /**
         * Shifts each ASCII digit by its offset from '0' to the matching Persian digit and leaves
         * other characters alone, so "1:05" becomes "۱:۰۵".
         */
        fun localizeDigits(value: String): String =
            value.map { if (it in '0'..'9') '۰' + (it - '0') else it }.joinToString("")
    }
}
