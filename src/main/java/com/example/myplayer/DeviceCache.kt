/*
 * Keeps the last DeviceStatus as one JSON string under the "status" key of a private
 * SharedPreferences file, and rebuilds it on demand. save serializes every status field, each
 * playlist and the current time. load reads the string back and returns null when nothing is
 * stored, when the entry is too old, or when any parsing step throws. It also rechecks the stored
 * active flag against the saved expiry. Both methods rely on the same key names, so a key renamed
 * in one must be renamed in the other.
 */
package com.example.myplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

// Cache dans les SharedPreferences du dernier état de l'appareil reçu ;
// ignoré au-delà de 72 h.
object DeviceCache {
    private const val FILE = "device-cache"
    /**
     * 72 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    private const val MAX_AGE_MS = 72L * 60 * 60 * 1000  // 72 h

    fun save(context: Context, st: DeviceStatus) {
        // Passing a null playlist field to JSONObject.put removes that key, and load then reads it
        // back as null through nonBlankField.
        val pls = JSONArray().apply {
            st.playlists.forEach { p ->
                put(
                    JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("type", p.type)
                        .put("url", p.url)
                        .put("host", p.host)
                        .put("username", p.username)
                        .put("password", p.password),
                )
            }
        }
        // "at" is the save time in epoch milliseconds that load compares against MAX_AGE_MS.
        val json = JSONObject()
            .put("mac", st.mac)
            .put("key", st.deviceKey)
            .put("license", st.licenseType)
            .put("expires", st.expiresAt)
            .put("active", st.active)
            .put("playlists", pls)
            .put("at", System.currentTimeMillis())
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString("status", json.toString()).apply()
    }

    fun load(context: Context): DeviceStatus? {
        return try {
            val raw = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getString("status", null) ?: return null
            val j = JSONObject(raw)
            // An entry saved 73 h ago is 262,800,000 ms old, which is above the limit, so it is
            // treated as absent.
            if (System.currentTimeMillis() - j.getLong("at") > MAX_AGE_MS) return null
            val license = j.getString("license")
            // A blank, "null" or unparseable expiry keeps the stored active flag, because the null
            // comparison result passes the != false test; a past expiry on a non-lifetime licence
            // gives false.
            val expires = j.nonBlankField("expires")
            // Une licence non à vie dont l'échéance est passée n'est plus active.
            val active =
                j.optBoolean("active") &&
                    (license == "lifetime" || expires == null ||
                        runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(expires)?.time }
                            .getOrNull()?.let { it >= System.currentTimeMillis() } != false)
            // A missing playlists array or playlist id makes these getters throw, so load returns
            // null.
            val pls = j.getJSONArray("playlists")
            DeviceStatus(
                mac = j.getString("mac"),
                deviceKey = j.getString("key"),
                licenseType = license,
                expiresAt = expires,
                active = active,
                playlists = (0 until pls.length()).map { i ->
                    val p = pls.getJSONObject(i)
                    PlaylistInfo(
                        id = p.getInt("id"),
                        name = p.getString("name"),
                        type = p.getString("type"),
                        url = p.nonBlankField("url"),
                        host = p.nonBlankField("host"),
                        username = p.nonBlankField("username"),
                        password = p.nonBlankField("password"),
                    )
                },
            )
        } catch (e: Throwable) {
            null  // cache corrompu ou clé absente : on repart du réseau
        }
    }

    // Valeur du champ, ou null si elle est absente, vide ou « null ».
    private fun JSONObject.nonBlankField(name: String): String? =
        optString(name).takeIf { it.isNotBlank() && it != "null" }
}
