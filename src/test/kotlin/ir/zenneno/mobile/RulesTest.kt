/*
 * JVM unit tests of the rules behind notification links, sync batches, notification content, push
 * envelopes and SMS codes. Each test checks the accepted cases first and then several inputs that
 * have to be rejected.
 */
package ir.zenneno.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    private val site = BuildConfig.SITE_URL
    private val fallback = "${site}notifications.php"
    /**
     * A notification row that belongs to user 7 and is unread unless told otherwise.
     */
    private fun item(id: Long, user: Long = 7, unread: Boolean = true) = NotificationItem(id, user, unread)

    @Test
    fun destinationKeepsSiteLinksAndFallsBackForAuthPublicAndForeignOnes() {
        assertEquals("${site}orders.php?id=5", NotificationDestination.resolve(site, "orders.php?id=5"))
        // The site root and index links gain app_launch=1, placed before any fragment. A link that
        // already has it is kept as it is.
        assertEquals("${site}?app_launch=1", NotificationDestination.resolve(site, site))
        assertEquals("${site}index.php?tab=2&app_launch=1#top", NotificationDestination.resolve(site, "index.php?tab=2#top"))
        assertEquals("${site}index.php?app_launch=1", NotificationDestination.resolve(site, "index.php?app_launch=1"))
        // Each of these becomes the notifications page: empty, auth and blog pages, index with
        // home=1, another scheme, user, host or port, a backslash, or a script URL.
        for (link in listOf("", "login.php", "register.php", "blog.php", "blog_post.php?id=1", "index.php?home=1",
                "http://shop.example/a.php", "https://elsewhere.example/a.php", "https://u@shop.example/a.php",
                "https://shop.example:8443/a.php", "a\\b.php", "javascript:alert(1)")) {
            assertEquals(link, fallback, NotificationDestination.resolve(site, link))
        }
    }

    @Test
    fun batchSetsABaselineCountsNewUnreadAndRejectsForeignRows() {
        // With no last id, the highest id becomes the baseline and nothing counts as new. After 4,
        // the unread 9 counts and the read 6 doesn't, so the count is 1.
        assertEquals(NotificationDecision(9, 0), NotificationBatch.decide(7, null, listOf(item(9), item(3))))
        assertEquals(NotificationDecision(9, 1), NotificationBatch.decide(7, 4, listOf(item(9), item(6, unread = false), item(3))))
        // A stored id above every row is kept, and an empty batch keeps its stored id.
        assertEquals(NotificationDecision(12, 0), NotificationBatch.decide(7, 12, listOf(item(9))))
        assertEquals(NotificationDecision(5, 0), NotificationBatch.decide(7, 5, emptyList()))
        // A row for another user, a row with id 0, or account 0 rejects the whole batch.
        assertNull(NotificationBatch.decide(7, 4, listOf(item(9), item(8, user = 8))))
        assertNull(NotificationBatch.decide(7, 4, listOf(item(0))))
        assertNull(NotificationBatch.decide(0, null, emptyList()))
    }

    @Test
    fun contentNeedsTitleAndBodyWithinLimits() {
        // A missing link becomes empty, and a long link is cut to 2048 characters.
        assertEquals(NotificationContent("t", "b", ""), NotificationContent.parse("t", "b", null))
        assertEquals(2_048, NotificationContent.parse("t", "b", "x".repeat(3_000))!!.link.length)
        // Rejected are a blank title, a missing body, a title over 600 characters and a body over
        // 2000 characters.
        assertNull(NotificationContent.parse(" ", "b", "l"))
        assertNull(NotificationContent.parse("t", null, "l"))
        assertNull(NotificationContent.parse("t".repeat(601), "b", "l"))
        assertNull(NotificationContent.parse("t", "b".repeat(2_001), "l"))
    }

    @Test
    fun pushEnvelopeNeedsPositiveIdsAndALowercaseBinding() {
        // A binding made of 64 lowercase hex characters.
        val binding = "ab".repeat(32)
        val data = mapOf("user_id" to "7", "notification_id" to "3", "binding_id" to binding, "title" to "t", "body" to "b")
        assertEquals(PushEnvelope(7, 3, binding, NotificationContent("t", "b", "")), PushEnvelope.parse(data))
        // Without a title the envelope still parses, but it has no content.
        assertNull(PushEnvelope.parse(data - "title")!!.content)
        assertNull(PushEnvelope.parse(data + ("binding_id" to binding.uppercase())))
        assertNull(PushEnvelope.parse(data + ("notification_id" to "0")))
        assertNull(PushEnvelope.parse(data + ("user_id" to "x")))
        assertNull(PushEnvelope.parse(data - "binding_id"))
        val envelope = PushEnvelope.parse(data)!!
        // The envelope belongs to an account only when both the user id and the binding match.
        assertTrue(envelope.belongsTo(7, binding))
        assertFalse(envelope.belongsTo(7, "cd".repeat(32)))
        assertFalse(envelope.belongsTo(8, binding))
    }

    @Test
    fun smsCodeNeedsTheSiteNameAndOneSixDigitCode() {
        // Persian digits come back as ASCII. The site name has to appear, and exactly one run of
        // six digits is accepted.
        assertEquals("123456", SmsCodeParser.parse("پاروک‌لند\nکد تأیید شما: ۱۲۳۴۵۶"))
        assertEquals("654321", SmsCodeParser.parse("Zenneno code 654321"))
        assertNull(SmsCodeParser.parse("code 123456"))
        assertNull(SmsCodeParser.parse("zenneno 123456 or 654321"))
        assertNull(SmsCodeParser.parse("zenneno order 1234567"))
    }
}
