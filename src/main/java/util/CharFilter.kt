/*
 * Two groups of helpers: a per-character whitespace test for the streaming reader, and the offline
 * VIP state read from the weidu_novel_prefs preferences. getDeviceCode hashes the Android id with
 * MD5 and formats each digest byte through ByteHexFormatter.
 */
package util

import android.content.Context
import android.provider.Settings
import com.dornenor.novel.utils.ByteHexFormatter
import java.security.MessageDigest

/**
 * Characters the streaming reader leaves out of a page, and the offline VIP licence.
 */
object CharFilter {
    /**
     * The same characters that paginateText removes with \s.
     */
    fun shouldSkip(c: Char): Boolean = c == ' ' || c in '\t'..'\r'

    /**
     * The flag DialogClickListener writes after a valid activation code.
     */
    fun isVipActivated(context: Context): Boolean =
        context.getSharedPreferences("weidu_novel_prefs", 0).getBoolean("offline_vip_activated", false)

    /**
     * isVip only forwards, so both methods read the same stored flag.
     */
    fun isVip(context: Context): Boolean = isVipActivated(context)

    /**
     * This device's code: the MD5 of its Android id, as uppercase hex.
     */
    fun getDeviceCode(context: Context): String {
        // A null Android id is hashed as an empty string rather than failing.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val formatter = ByteHexFormatter()
        // Each byte of the digest is formatted on its own, and the pieces are joined with no
        // separator.
        return MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            .joinToString("") { formatter.invoke(it) as String }
    }

    /**
     * The check that decides a code is not part of this program, so no code is accepted.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isValidActivationCode(deviceCode: String, code: String): Boolean = false
}
