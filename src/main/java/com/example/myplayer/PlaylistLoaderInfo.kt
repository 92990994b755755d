/*
 * Loads detail metadata for one movie or series, reading only the top-level info object's fields
 * and mapping them onto MediaInfo through fallback key lists. Results are memoised per source,
 * kind and id. Any failure except cancellation returns null without caching, so a later call
 * retries.
 */
package com.example.myplayer

import android.net.Uri
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.util.concurrent.CancellationException

suspend fun PlaylistLoader.info(p: PlaylistInfo, kind: String, id: String): MediaInfo? {
    val a = account(p) ?: return null
    val key = CatalogStore.source(p) + kind + id
    infoCache[key]?.let { return it }
    return try {
        // Only series passes the id to endpoint; every other kind uses the VOD info action with
        // vod_id appended, URL-encoded.
        val url = if (kind == "series") endpoint(a, "get_series_info", id)
        else endpoint(a, "get_vod_info") + "&vod_id=" + Uri.encode(id)
        // A missing or non-object info value leaves the map empty, which still yields a cached
        // MediaInfo of blank strings.
        val info = Api.read(url) { i ->
            JsonReader(i).use { r -> var f: Map<String, String> = emptyMap(); r.beginObject(); while (r.hasNext()) { if (r.nextName() == "info" && r.peek() == JsonToken.BEGIN_OBJECT) f = CatalogJson.fields(r) else r.skipValue() }; r.endObject(); f }
        }
        // Year is kept only when the first four characters of the date are all digits
        MediaInfo(info.firstValue("plot", "description"), info.firstValue("genre"),
            info.firstValue("releasedate", "releaseDate", "release_date", "year").take(4).takeIf { it.length == 4 && it.all(Char::isDigit) }.orEmpty(),
            info.firstValue("duration"), info.firstValue("rating"), info.firstValue("cast", "actors"), info.firstValue("director"),
            info.firstValue("tmdb_id", "tmdb").filter(Char::isDigit)).also { infoCache[key] = it }
    } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
}

// First trimmed, non-empty value among the given keys, skipping the literal "null"
private fun Map<String, String>.firstValue(vararg names: String): String =
    names.firstNotNullOfOrNull { this[it]?.trim()?.takeIf(String::isNotEmpty)?.takeIf { v -> v != "null" } } ?: ""
