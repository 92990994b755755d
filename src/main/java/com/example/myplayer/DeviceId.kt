package com.example.myplayer

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/** This device's id, in MAC form (xx:xx:xx:xx:xx:xx), derived from ANDROID_ID so it stays stable. */
object DeviceId {
    @SuppressLint("HardwareIds")
    fun get(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val bytes = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray()).copyOf(6)
        // Locally administered, unicast: the same bits a randomised MAC carries.
        bytes[0] = ((bytes[0].toInt() and 0xFC) or 0x02).toByte()
        return bytes.joinToString(":") { "%02x".format(it) }
    }
}
