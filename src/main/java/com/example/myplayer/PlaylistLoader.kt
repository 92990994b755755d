package com.example.myplayer

import android.content.Context
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Le catalogue : imports Xtream / M3U dans [store], puis lecture par pages. */
object PlaylistLoader {
    lateinit var store: CatalogStore
    /** Imports (and cache clearing) run one at a time. */
    val importMutex = Mutex()
    val infoCache = ConcurrentHashMap<String, MediaInfo>()
    val categoryCache = HashMap<String, List<Pair<String, String>>>()
    /** Category fields read from the get_*_categories answers. */
    val KEEP = setOf("category_id", "category_name")
    private val ROW_KEYS = setOf("stream_id", "series_id", "name", "title", "stream_icon", "cover", "category_id", "container_extension")

    fun initialize(ctx: Context) { store = CatalogStore(ctx) }

    /** The Xtream account of a playlist: itself, or the credentials of its get.php / player_api.php link. */
    fun account(p: PlaylistInfo): PlaylistInfo? =
        if (p.type.equals("xtream", true)) p else PlaylistAddress.xtream(p)

    fun canLazy(p: PlaylistInfo): Boolean = account(p) != null

    private fun base(a: PlaylistInfo): HttpUrl {
        val host = PlaylistAddress.clean(a.host.orEmpty()).let { if ("://" in it) it else "http://$it" }
        return host.toHttpUrlOrNull()?.takeIf { it.host.isNotBlank() } ?: throw IllegalArgumentException("Adresse du serveur invalide.")
    }

    /** `<host>/player_api.php?username=…&password=…[&action=…][&series_id=…]`, values encoded. */
    fun endpoint(a: PlaylistInfo, action: String?, seriesId: String? = null): String =
        base(a).newBuilder().addPathSegment("player_api.php")
            .addQueryParameter("username", a.username.orEmpty())
            .addQueryParameter("password", a.password.orEmpty())
            .apply { if (action != null) addQueryParameter("action", action) }
            .apply { if (seriesId != null) addQueryParameter("series_id", seriesId) }
            .build().toString()

    // "<host>/<path>/<user>/<pass>", to which "/<id>.<ext>" is appended.
    private fun streamPrefix(a: PlaylistInfo, path: String): String =
        base(a).newBuilder().addPathSegment(path).addPathSegment(a.username.orEmpty())
            .addPathSegment(a.password.orEmpty()).build().toString()

    suspend fun open(p: PlaylistInfo, kind: String): CatalogRef = openPlaylist(p, null, kind)
    suspend fun openCategory(p: PlaylistInfo, kind: String, id: String, name: String): CatalogRef =
        OpenCategoryAction(p, kind, id, name).load()
    suspend fun groups(ref: CatalogRef): List<String> = store.groups(ref)
    suspend fun page(ref: CatalogRef, query: String, group: String?, page: Int, pinned: List<String> = emptyList()): CatalogPage =
        store.page(ref, query, group, page, pinned)

    /** Every episode of a series, read page after page. */
    suspend fun allEpisodes(p: PlaylistInfo, series: SeriesItem): List<CatalogEntry> {
        val ref = openPlaylist(p, series, "series")
        val out = ArrayList<CatalogEntry>()
        var n = 0
        while (true) {
            val pg = store.page(ref, "", null, n++)
            out += pg.items
            if (pg.items.isEmpty() || out.size >= pg.total) return out
        }
    }

    // ── Compte ──

    /** The `user_info` object of `player_api.php` without action. */
    private suspend fun userInfo(a: PlaylistInfo): Map<String, String> = Api.read(endpoint(a, null)) { i ->
        JsonReader(i).use { r ->
            if (r.peek() != JsonToken.BEGIN_OBJECT) throw IllegalArgumentException("Réponse du serveur invalide : compte attendu.")
            var f: Map<String, String>? = null
            r.beginObject()
            while (r.hasNext()) { if (r.nextName() == "user_info" && r.peek() == JsonToken.BEGIN_OBJECT) f = CatalogJson.fields(r) else r.skipValue() }
            r.endObject()
            f ?: throw IllegalArgumentException("Réponse du serveur invalide : compte introuvable.")
        }
    }

    // Unix seconds to yyyy-MM-dd (UTC); null when unknown or unlimited.
    private fun day(exp: String?): String? = exp?.trim()?.toLongOrNull()?.takeIf { it > 0 }?.let {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(it * 1000))
    }

    /** Fails when the account is not Active. */
    private suspend fun checkAccount(a: PlaylistInfo) {
        val u = userInfo(a)
        val status = u["status"]?.trim().orEmpty()
        if (status.isNotEmpty() && !status.equals("Active", true))
            error("Statut du compte : $status" + (day(u["exp_date"])?.let { " — Expiré le $it" } ?: ""))
    }

    /** The account read as lines (status, expiry, connections, trial); null without an account. */
    suspend fun diagnose(p: PlaylistInfo): String? {
        val a = account(p) ?: return null
        val u = userInfo(a)
        return listOf(
            "Statut du compte : " + u["status"].orEmpty().ifBlank { "inconnu" },
            "Expiration : " + (day(u["exp_date"]) ?: "illimitée"),
            "Connexions : " + u["active_cons"].orEmpty().ifBlank { "0" } + " / " + u["max_connections"].orEmpty().ifBlank { "?" },
            "Essai : " + if (u["is_trial"] == "1" || u["is_trial"].equals("true", true)) "oui" else "non",
        ).joinToString("\n")
    }

    // ── Imports ──

    /** Streams the M3U list (final URL as base) into the store; episodes carry their group as series id. */
    suspend fun importM3u(info: PlaylistInfo, source: String, cancel: () -> Unit) {
        val url = info.url ?: throw IllegalArgumentException("Lien M3U manquant.")
        Api.readPlaylist(url) { reader, finalUrl ->
            store.replace(source, "m3u", listOf("live", "movie", "episode", "series")) { w ->
                M3uParser.parse(reader, cancel, finalUrl) { ch ->
                    val kind = M3uParser.kind(ch)
                    w.add(kind, ch.name, ch.group, ch.logo, ch.url, if (kind == "episode") ch.group else "", ch.headers, ch.mimeType)
                }
                w.m3uSeries()
            }
        }
    }

    /** Xtream live / VOD / series list (all, or one category) into the store. */
    suspend fun importCatalog(info: PlaylistInfo, source: String, kind: String, cancel: () -> Unit, category: Pair<String, String>? = null) {
        checkAccount(info)
        // One category: every row takes its name, so replace() deletes exactly those rows.
        val names = if (category == null) categories(info, kind).toMap() else emptyMap()
        val action = when (kind) { "live" -> "get_live_streams"; "movie" -> "get_vod_streams"; else -> "get_series" }
        val url = endpoint(info, action).toHttpUrl().newBuilder()
            .apply { if (category != null) addQueryParameter("category_id", category.first) }.build().toString()
        val marker = category?.let { "$kind:cat:${it.first}" } ?: kind
        val prefix = if (kind == "live" || kind == "movie") streamPrefix(info, kind) else ""
        val liveExt = PlaylistAddress.liveExtension(info)
        Api.read(url) { i ->
            JsonReader(i).use { r ->
                store.replace(source, marker, listOf(kind), category?.second) { w ->
                    CatalogJson.array(r, cancel, ROW_KEYS) { f ->
                        val group = category?.second ?: f["category_id"]?.let { names[it] } ?: "Autres"
                        val name = f["name"].orEmpty().ifBlank { f["title"].orEmpty() }.ifBlank { "Sans nom" }
                        when (kind) {
                            "live", "movie" -> {
                                val id = f["stream_id"].orEmpty()
                                val ext = if (kind == "live") liveExt else f["container_extension"].orEmpty().ifBlank { "mp4" }
                                if (id.isNotBlank()) w.add(kind, name, group, f["stream_icon"]?.takeIf { it.isNotBlank() }, "$prefix/$id.$ext")
                            }
                            else -> {
                                val id = f["series_id"].orEmpty()
                                if (id.isNotBlank()) w.add(kind, name, group, f["cover"]?.takeIf { it.isNotBlank() }, "", id)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Episodes of one series (get_series_info) as rows of kind [marker], named "S01 E02 - Title". */
    suspend fun importEpisodes(info: PlaylistInfo, source: String, marker: String, series: SeriesItem, cancel: () -> Unit) {
        checkAccount(info)
        val prefix = streamPrefix(info, "series")
        Api.read(endpoint(info, "get_series_info", series.id)) { i ->
            val eps = ArrayList<Pair<Int, Map<String, String>>>()
            JsonReader(i).use { r ->
                if (r.peek() != JsonToken.BEGIN_OBJECT) throw IllegalArgumentException("Réponse du serveur invalide : série attendue.")
                r.beginObject()
                while (r.hasNext()) {
                    if (r.nextName() != "episodes") { r.skipValue(); continue }
                    // Either {"1": [ep…], "2": […]} or [[ep…], […]].
                    when (r.peek()) {
                        JsonToken.BEGIN_OBJECT -> { r.beginObject(); while (r.hasNext()) { val s = r.nextName().toIntOrNull(); seasonEpisodes(r, s, cancel, eps) }; r.endObject() }
                        JsonToken.BEGIN_ARRAY -> { r.beginArray(); while (r.hasNext()) seasonEpisodes(r, null, cancel, eps); r.endArray() }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
            }
            eps.sortWith(compareBy({ it.first }, { it.second["episode_num"]?.toIntOrNull() ?: Int.MAX_VALUE }))
            store.replace(source, marker, listOf(marker)) { w ->
                eps.forEachIndexed { n, (season, e) ->
                    val id = e["id"].orEmpty()
                    if (id.isBlank()) return@forEachIndexed
                    val num = e["episode_num"]?.toIntOrNull() ?: (n + 1)
                    val title = e["title"].orEmpty().trim().ifBlank { "Épisode $num" }
                    val ext = e["container_extension"].orEmpty().ifBlank { "mp4" }
                    w.add(marker, "S%02d E%02d - %s".format(Locale.US, season, num, title), series.name,
                        e["movie_image"]?.takeIf { it.isNotBlank() } ?: series.cover, "$prefix/$id.$ext", series.id)
                }
            }
        }
    }

    // Reads one season's array of episodes; the season comes from the key or each episode's "season".
    private fun seasonEpisodes(r: JsonReader, season: Int?, cancel: () -> Unit, out: MutableList<Pair<Int, Map<String, String>>>) {
        if (r.peek() != JsonToken.BEGIN_ARRAY) { r.skipValue(); return }
        r.beginArray()
        while (r.hasNext()) {
            cancel()
            if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
            val f = HashMap<String, String>()
            r.beginObject()
            while (r.hasNext()) {
                val k = r.nextName()
                when {
                    k == "info" && r.peek() == JsonToken.BEGIN_OBJECT ->
                        CatalogJson.fields(r, setOf("movie_image"))["movie_image"]?.let { f["movie_image"] = it }
                    r.peek() == JsonToken.STRING || r.peek() == JsonToken.NUMBER -> f[k] = r.nextString()
                    else -> r.skipValue()
                }
            }
            r.endObject()
            out += (season ?: f["season"]?.toIntOrNull() ?: 0) to f
        }
        r.endArray()
    }
}
