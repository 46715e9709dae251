/*
 * Robolectric tests that follow the sign-in and registration screens from a MainActivity link,
 * against Site on the network, until the auth screen returns. The helpers enter values into the
 * EditTexts in layout order, press the first button, and run the main looper until the background
 * answer shows on screen. deliverPdu builds the raw SMS that the registration test broadcasts so
 * the screen can fill in the code.
 */
package ir.zenneno.mobile

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.Site

/** Runs the main looper until the condition holds, as background answers arrive. */
fun waitUntil(condition: () -> Boolean) {
    // 400 rounds of 25 ms, which gives up after about ten seconds.
    repeat(400) {
        // Runs queued main-thread work, such as the runOnUiThread posts from
        // NativeAuthActivity.submit.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    throw AssertionError("condition not met in time")
}

/** An SMS-DELIVER PDU in UCS-2, as the phone network hands a text to the device. */
fun deliverPdu(from: String, text: String): ByteArray {
    // An odd-length number gets an F so the digits fill whole bytes.
    val digits = from + if (from.length % 2 == 1) "F" else ""
    // Packs two digits per byte with the first digit in the low half, so "98" becomes 0x89.
    val address = digits.chunked(2).map { ((Character.digit(it[1], 16) shl 4) or Character.digit(it[0], 16)).toByte() }
    // The text is encoded as UTF-16 big-endian, and its byte count goes in the header just before
    // it.
    val body = text.toByteArray(Charsets.UTF_16BE)
    return byteArrayOf(0, 0x04, from.length.toByte(), 0x81.toByte()) + address +
        byteArrayOf(0, 0x08, 0x62, 0x21, 0x61, 0x21, 0, 0, 0, body.size.toByte()) + body
}

@RunWith(RobolectricTestRunner::class)
class NativeAuthActivityTest {
    private val site = BuildConfig.SITE_URL

    @Before
    fun setUp() { Site.start(); initWorkManager() }

    private fun openAuth(main: MainActivity, page: String): Activity {
        val web = webOf(main)
        // The link starts the auth screen, and that started intent is reused so the register extra
        // arrives.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(site + page))
        return Robolectric.buildActivity(NativeAuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun submit(auth: Activity, vararg values: String) {
        // zip stops at the shorter list, so two values fill the phone and password of the sign-in
        // form.
        viewsOf(auth).filterIsInstance<EditText>().zip(values).forEach { (entry, value) -> entry.setText(value) }
        // The first Button is the submit button, because the mode switch is a TextView.
        viewsOf(auth).filterIsInstance<Button>().first().performClick()
    }

    private fun shows(auth: Activity, text: String) = viewsOf(auth).filterIsInstance<TextView>().any { it.text.toString() == text }

    private fun returnTo(main: MainActivity, auth: Activity) {
        // The auth screen's result is passed to MainActivity, which should reload the launch page
        // with the new session cookie.
        waitUntil { auth.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        shadowOf(main).receiveResult(auth.intent, Activity.RESULT_OK, shadowOf(auth).resultIntent)
        assertEquals("${site}index.php?app_launch=1", shadowOf(webOf(main)).lastLoadedUrl)
        assertTrue(CookieManager.getInstance().getCookie(site).contains("PHPSESSID="))
    }

    @Test
    fun signInShowsTheSiteErrorThenReturnsSignedIn() {
        Site.addUser("Sara", "09120000001", "right-password")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val auth = openAuth(main, "login.php")

        // A blank password is stopped on the device and shows the fill-all-fields message without
        // a request.
        submit(auth, "09120000001", "")
        assertTrue(shows(auth, "همه‌ی خانه‌ها را پر کنید."))
        submit(auth, "09120000001", "wrong")
        waitUntil { shows(auth, "شماره موبایل یا رمز عبور اشتباه است.") }
        submit(auth, "09120000001", "right-password")
        returnTo(main, auth)
    }

    @Test
    fun registrationFillsTheSmsCodeAndVerifies() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val auth = openAuth(main, "register.php")

        submit(auth, "Reza", "09120000002", "new-password")
        // A countdown in Persian digits shaped m:ss means the code step is on screen.
        waitUntil { viewsOf(auth).filterIsInstance<TextView>().any { it.text.matches(Regex("[۰-۹]:[۰-۹]{2}")) } }
        val (phone, text) = Site.smsOutbox().last()
        assertEquals("09120000002", phone)
        // The raw message is broadcast as an incoming SMS in 3GPP format, for the code step's
        // receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu("989120000000", text))).putExtra("format", "3gpp"))
        // The receiver has filled in all six digits.
        waitUntil { viewsOf(auth).filterIsInstance<EditText>().single().text.length == 6 }
        assertEquals(SmsCodeParser.parse(text), viewsOf(auth).filterIsInstance<EditText>().single().text.toString())
        viewsOf(auth).filterIsInstance<Button>().first().performClick()
        returnTo(main, auth)
    }
}
