/*
 * Loads a playlist's catalog or one series' episodes into the local store, choosing between the
 * Xtream API and the M3U list while holding one shared lock. For M3U playlists, the API is tried
 * first when an Xtream address can be derived. The M3U import runs only if the API was not used
 * and the M3U data is stale. loadApi skips data that is still fresh and records when an M3U
 * playlist was served by the API.
 */
package com.example.myplayer

import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

// Imports the catalog through the Xtream API or the M3U list, falling back between them, and returns a reference to what was loaded.
suspend fun openPlaylist(info: PlaylistInfo, series: SeriesItem?, kind: String): CatalogRef {
    val source = CatalogStore.source(info)
    // Called after each wait and in each catch, so a cancelled job stops instead of falling
    // through to the next source.
    val cancel = currentCoroutineContext()::ensureActive
    val m3u = !info.type.equals("xtream", true)
    // Freshness is tracked per series ("episode:" plus the series id), or per kind when no series
    // is given.
    val marker = series?.let { "episode:${it.id}" } ?: kind
    return PlaylistLoader.importMutex.withLock {
        cancel()
        var api = !m3u
        if (m3u) {
            val db = PlaylistAddress.xtream(info)
            if (db == null) {
                // No Xtream account: reuse data from an earlier fallback if it is still fresh.
                if (PlaylistLoader.store.fresh(source, "xtream-fallback") && PlaylistLoader.store.fresh(source, marker)) api = true
            } else if (!PlaylistLoader.store.fresh(source, "m3u") || PlaylistLoader.store.fresh(source, "xtream-fallback")) {
                // Runs when the M3U data is stale or an earlier fallback succeeded; fresh M3U data
                // without a fallback is left as is.
                try {
                    loadApi(source, marker, series, cancel, kind, m3u, db)
                    api = true
                } catch (e: Exception) {
                    cancel()
                    // Only server, argument and I/O errors fall back to the M3U list.
                    if (e !is ServerResponseException && e !is IllegalArgumentException && e !is IOException) throw e
                }
            }
            if (!api && !PlaylistLoader.store.fresh(source, "m3u")) {
                try {
                    PlaylistLoader.importM3u(info, source, cancel)
                } catch (m: Exception) {
                    cancel()
                    // The list may have redirected to a server that answers the Xtream API.
                    val responseUrl = when (m) {
                        is InvalidPlaylist -> m.responseUrl
                        is ServerResponseException -> m.responseUrl
                        else -> null
                    }
                    val redirect = responseUrl?.let { PlaylistAddress.xtream(info, it) }
                    if (redirect == null) throw m
                    loadApi(source, marker, series, cancel, kind, m3u, redirect)
                    api = true
                }
            }
        } else {
            loadApi(source, marker, series, cancel, kind, m3u, info)
            api = true
        }
        // Episodes from the API use their own marker, while M3U episodes share "episode" and are
        // picked out by the series id.
        CatalogRef(source, if (series == null) kind else if (api) "episode:${series.id}" else "episode", series?.id?.takeUnless { api })
    }
}

private suspend fun loadApi(
    source: String, marker: String, series: SeriesItem?, cancel: () -> Unit, kind: String, m3u: Boolean, info: PlaylistInfo
) {
    if (!PlaylistLoader.store.fresh(source, marker)) {
        if (series != null) PlaylistLoader.importEpisodes(info, source, marker, series, cancel) else PlaylistLoader.importCatalog(info, source, kind, cancel)
    }
    // This mark lets later calls without an Xtream address reuse the API data.
    if (m3u) PlaylistLoader.store.mark(source, "xtream-fallback")
}
