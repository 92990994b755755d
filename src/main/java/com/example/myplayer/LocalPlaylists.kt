/*
 * Keeps user playlists as one JSON array string in private shared preferences. Each change reads
 * the whole list with all(), edits it and writes it all back through save(). Drafts pass through
 * PlaylistAddress.validate before they are added or updated.
 */
package com.example.myplayer

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

/** User-managed playlists, stored as JSON in shared preferences. */
class LocalPlaylists(context: Context) {
    private val prefs = context.getSharedPreferences("local-playlists", Context.MODE_PRIVATE)

    /**
     * Any parse failure, such as malformed JSON or a missing id, yields an empty list instead of
     * throwing.
     */
    fun all(): List<PlaylistInfo> = runCatching {
        val arr = JSONArray(prefs.getString("items", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PlaylistInfo(o.getInt("id"), o.getString("name"), o.getString("type"),
                url = o.str("url"), host = o.str("host"),
                username = o.str("username"), password = o.str("password"))
        }
    }.getOrDefault(emptyList())

    /**
     * Treats blank values and the literal text "null" as absent.
     */
    private fun JSONObject.str(k: String): String? =
        optString(k).let { if (it.isBlank() || it == "null") null else it }

    /**
     * Save a new playlist after validating it with [PlaylistAddress.validate].
     * Local ids are negative, starting at -1000 and counting down.
     */
    fun add(draft: PlaylistInfo): PlaylistInfo {
        val items = all()
        val info = PlaylistAddress.validate(draft)
        // With no playlists this gives -999 - 1 = -1000; if the lowest id is -1003 it gives -1004;
        // if only positive ids exist, such as 5, min keeps -1000.
        val id = min(-1000, (items.minOfOrNull { it.id } ?: -999) - 1)
        val p = info.copy(id = id)
        save(items + p)
        return p
    }

    /** Edit an existing playlist in place (same id), re-validating it. */
    fun update(draft: PlaylistInfo) {
        val v = PlaylistAddress.validate(draft)
        // The stored id is kept; if no entry matches, the list is saved unchanged.
        save(all().map { if (it.id == draft.id) v.copy(id = it.id) else it })
    }

    fun remove(id: Int) = save(all().filterNot { it.id == id })

    private fun save(items: List<PlaylistInfo>) {
        val arr = JSONArray()
        items.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("type", p.type)
                .put("url", p.url).put("host", p.host)
                .put("username", p.username).put("password", p.password))
        }
        // apply() writes in the background without waiting for the result.
        prefs.edit().putString("items", arr.toString()).apply()
    }
}
