/*
 * Fetches category id and name pairs for one account source and kind, parsing the JSON array once
 * and memoising the list in categoryCache.
 */
package com.example.myplayer

import com.google.gson.stream.JsonReader
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

suspend fun PlaylistLoader.categories(p: PlaylistInfo, kind: String): List<Pair<String, String>> {
    val key = CatalogStore.source(p) + kind
    synchronized(categoryCache) { categoryCache[key] }?.let { return it }
    val a = account(p) ?: error("Compte Xtream introuvable.")
    // Any kind other than live or movie requests series categories.
    val action = if (kind == "live") "get_live_categories" else if (kind == "movie") "get_vod_categories" else "get_series_categories"
    val context = coroutineContext
    val out = mutableListOf<Pair<String, String>>()
    Api.read(endpoint(a, action)) { i ->
        JsonReader(i).use { CatalogJson.array(it, { context.ensureActive() }, KEEP) { f ->
            val id = f["category_id"]; if (!id.isNullOrBlank()) out += id to (f["category_name"].orEmpty().ifBlank { "Autres" })
        } }
    }
    // Caching only after a complete read means a failed request leaves nothing cached.
    synchronized(categoryCache) { categoryCache[key] = out }
    return out
}
