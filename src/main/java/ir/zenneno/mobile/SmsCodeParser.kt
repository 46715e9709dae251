package ir.zenneno.mobile

internal object SmsCodeParser {
    fun parse(message: String): String? {
        if (
            !message.contains("zenneno", ignoreCase = true) &&
            !message.contains("پاروک")
        ) return null
        // Boundary-limited digit runs avoid extracting a six-digit part of a
        // longer number. More than one candidate code returns null.
        val codes = DIGITS.findAll(message).toList()
        // Any Unicode decimal digits are normalised to ASCII, so Persian "۱۲۳۴۵۶" becomes
        // "123456".
        return codes.singleOrNull()?.value?.map { character ->
            '0' + Character.digit(character, 10)
        }?.joinToString("")
    }

    private val DIGITS = Regex("""(?<![\p{Nd}])[\p{Nd}]{6}(?![\p{Nd}])""")
}
