// Stand-in for a playlist provider (an Xtream-Codes style IPTV server): an HTTP server on 127.0.0.1
// (a free port) serving the catalogue of stubs/provider/catalog.json through player_api.php, get.php
// (M3U, gzipped when asked), the live / movie / episode / timeshift addresses (the small media files
// of stubs/provider) and logos. Every answer is computed from the data, the request and the clock
// (programmes are offsets from now). Wrong credentials get HTTP 401 on every path; an account that
// is not Active only reads its own status (everything else is HTTP 403). Under /lists/: a redirect to
// an M3U with relative addresses, the same list as a raw .gz file, and a link whose redirect ends on
// a get.php that answers an HTML error page (an account whose M3U download is disabled).
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.GzipSink
import okio.buffer

/**
 * Imitates an Xtream-style provider from one fixed catalogue file, but it serves no per-item
 * content. Every live, movie, episode and timeshift address that passes its checks returns one of
 * the same two sample files, whatever id it names. Every known logo name returns the same
 * logo.png. A real provider serves each stream, recording and image separately.
 */
object ProviderServer {
    /** Length in seconds of stubs/provider/sample.ts, one segment of the live HLS lists. */
    private const val SEGMENT = 2
    private val dir = File(System.getProperty("stubs.dir") ?: "stubs", "provider")
    private val data: JsonObject by lazy { JsonParser.parseString(File(dir, "catalog.json").readText()).asJsonObject }
    private val files = HashMap<String, ByteArray>()
    private var server: MockWebServer? = null

    /** Starts the server once per JVM; later calls return the running one. */
    @Synchronized
    fun start(): ProviderServer {
        if (server == null) server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    try { answer(request) } catch (e: Exception) { text(500, "text/plain", e.toString()) }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        return this
    }

    // start() runs first: the compiler drops a receiver expression before an object's own field.
    val port: Int get() { start(); return server!!.port }
    /** "http://127.0.0.1:<port>", the Xtream host of every account. */
    val base: String get() = "http://127.0.0.1:$port"
    val url: String get() = base

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return text(400, "text/plain", "Bad request")
        val seg = url.pathSegments
        return when {
            url.encodedPath == "/player_api.php" -> api(url)
            url.encodedPath == "/get.php" -> getPhp(request, url)
            seg.size == 2 && seg[0] == "logos" -> logo(request, seg[1])
            seg.size == 2 && seg[0] == "lists" -> lists(request, seg[1])
            seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(request, seg)
            seg.size == 6 && seg[0] == "timeshift" -> timeshift(request, seg)
            else -> text(404, "text/plain", "Not found")
        }
    }

    // ── Data ──

    private fun JsonObject.s(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.n(k: String): Long = s(k).toLongOrNull() ?: 0
    private fun list(k: String): List<JsonObject> = data.getAsJsonArray(k).map { it.asJsonObject }
    private fun account(user: String?, pass: String?): JsonObject? =
        list("accounts").firstOrNull { it.s("username") == user && it.s("password") == pass }
    private fun active(a: JsonObject) = a.s("status") == "Active"
    private fun categories(kind: String) = data.getAsJsonObject("categories").getAsJsonArray(kind).map { it.asJsonObject }
    private fun categoryName(kind: String, id: String) = categories(kind).firstOrNull { it.s("category_id") == id }?.s("category_name").orEmpty()
    private fun logoUrl(o: JsonObject, prefix: String = base) = "$prefix/logos/${o.s("logo")}.png"
    private fun channel(id: String) = list("live").firstOrNull { it.s("stream_id") == id }
    private fun movie(id: String) = list("movies").firstOrNull { it.s("stream_id") == id }
    private fun series(id: String) = list("series").firstOrNull { it.s("series_id") == id }

    /** (season, number in season, episode, its series) of every episode. */
    private fun episodes(): List<Episode> = list("series").flatMap { sr ->
        sr.getAsJsonObject("seasons").entrySet().flatMap { (season, eps) ->
            eps.asJsonArray.mapIndexed { i, e -> Episode(season.toInt(), i + 1, e.asJsonObject, sr) }
        }
    }
    private class Episode(val season: Int, val num: Int, val o: JsonObject, val series: JsonObject)

    private class Prog(val n: Int, val title: String, val description: String, val start: Long, val stop: Long)

    /** A channel's programmes in Unix seconds: offsets in minutes from now, rounded down to the half hour. */
    private fun programmes(ch: JsonObject, now: Long): List<Prog> {
        val anchor = now / 1800 * 1800
        return ch.getAsJsonArray("epg").mapIndexed { i, e ->
            val o = e.asJsonObject
            val start = anchor + o.n("offset") * 60
            Prog(i, o.s("title"), o.s("description"), start, start + o.n("length") * 60)
        }.sortedBy { it.start }
    }

    private fun archived(ch: JsonObject, p: Prog, now: Long) =
        ch.s("tv_archive") == "1" && p.stop <= now && p.start >= now - ch.n("tv_archive_duration") * 86_400

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply {
        timeZone = TimeZone.getTimeZone(data.getAsJsonObject("server").s("timezone").ifBlank { "UTC" })
    }
    private fun time(sec: Long) = format("yyyy-MM-dd HH:mm:ss").format(sec * 1000)
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun now() = System.currentTimeMillis() / 1000

    // ── player_api.php ──

    private fun api(url: HttpUrl): MockResponse {
        val a = account(url.queryParameter("username"), url.queryParameter("password")) ?: return refused()
        val action = url.queryParameter("action") ?: return json(accountInfo(a))
        if (!active(a)) return text(403, "text/plain", "Account ${a.s("status")}")
        val cat = url.queryParameter("category_id")
        return when (action) {
            "get_live_categories" -> json(array(categories("live")))
            "get_vod_categories" -> json(array(categories("movie")))
            "get_series_categories" -> json(array(categories("series")))
            "get_live_streams" -> json(array(list("live").filter { cat == null || it.s("category_id") == cat }.mapIndexed(::liveRow)))
            "get_vod_streams" -> json(array(list("movies").filter { cat == null || it.s("category_id") == cat }.mapIndexed(::vodRow)))
            "get_series" -> json(array(list("series").filter { cat == null || it.s("category_id") == cat }.mapIndexed(::seriesRow)))
            "get_vod_info" -> json(movie(url.queryParameter("vod_id").orEmpty())?.let(::vodInfo) ?: JsonArray())
            "get_series_info" -> json(series(url.queryParameter("series_id").orEmpty())?.let(::seriesInfo) ?: JsonArray())
            "get_short_epg" -> json(epg(url.queryParameter("stream_id").orEmpty(), url.queryParameter("limit")?.toIntOrNull() ?: 4, false))
            "get_simple_data_table" -> json(epg(url.queryParameter("stream_id").orEmpty(), Int.MAX_VALUE, true))
            else -> text(400, "text/plain", "Unknown action $action")
        }
    }

    private fun accountInfo(a: JsonObject): JsonObject {
        val now = now()
        val user = JsonObject().apply {
            addProperty("username", a.s("username")); addProperty("password", a.s("password"))
            addProperty("message", ""); addProperty("auth", 1); addProperty("status", a.s("status"))
            addProperty("exp_date", a.s("exp_date")); addProperty("is_trial", a.s("is_trial"))
            addProperty("active_cons", a.s("active_cons")); addProperty("created_at", a.s("created_at"))
            addProperty("max_connections", a.s("max_connections"))
            add("allowed_output_formats", JsonArray().apply { add("m3u8"); add("ts") })
        }
        val server = JsonObject().apply {
            addProperty("url", "127.0.0.1"); addProperty("port", port.toString()); addProperty("https_port", "")
            addProperty("server_protocol", "http"); addProperty("rtmp_port", "")
            addProperty("timezone", data.getAsJsonObject("server").s("timezone"))
            addProperty("timestamp_now", now); addProperty("time_now", time(now)); addProperty("process", true)
        }
        return JsonObject().apply { add("user_info", user); add("server_info", server) }
    }

    private fun liveRow(i: Int, c: JsonObject) = JsonObject().apply {
        addProperty("num", i + 1); addProperty("name", c.s("name")); addProperty("stream_type", "live")
        addProperty("stream_id", c.n("stream_id")); addProperty("stream_icon", logoUrl(c))
        // The added value is the same fixed string for every channel, movie and episode, so
        // clients sorting or filtering by date added see no order among items.
        addProperty("epg_channel_id", c.s("epg_channel_id")); addProperty("added", "1704067200")
        addProperty("category_id", c.s("category_id")); addProperty("custom_sid", ""); addProperty("direct_source", "")
        addProperty("tv_archive", c.n("tv_archive")); addProperty("tv_archive_duration", c.n("tv_archive_duration"))
    }

    private fun vodRow(i: Int, m: JsonObject) = JsonObject().apply {
        addProperty("num", i + 1); addProperty("name", m.s("name")); addProperty("stream_type", "movie")
        addProperty("stream_id", m.n("stream_id")); addProperty("stream_icon", logoUrl(m)); addProperty("rating", m.s("rating"))
        addProperty("rating_5based", (m.s("rating").toDoubleOrNull() ?: 0.0) / 2); addProperty("added", "1704067200")
        addProperty("category_id", m.s("category_id")); addProperty("container_extension", m.s("container_extension"))
        addProperty("custom_sid", ""); addProperty("direct_source", "")
    }

    private fun seriesRow(i: Int, s: JsonObject) = JsonObject().apply {
        addProperty("num", i + 1); addProperty("name", s.s("name")); addProperty("series_id", s.n("series_id"))
        addProperty("cover", logoUrl(s)); addProperty("plot", s.s("plot")); addProperty("cast", s.s("cast"))
        addProperty("director", s.s("director")); addProperty("genre", s.s("genre")); addProperty("releaseDate", s.s("releasedate"))
        addProperty("last_modified", "1704067200"); addProperty("rating", s.s("rating")); addProperty("category_id", s.s("category_id"))
        // backdrop_path is always empty and episode_run_time always "45" for every series,
        // whatever catalog.json holds.
        add("backdrop_path", JsonArray()); addProperty("youtube_trailer", ""); addProperty("episode_run_time", "45")
    }

    // The descriptive fields shared by get_vod_info and get_series_info.
    private fun details(o: JsonObject, image: String) = JsonObject().apply {
        addProperty("name", o.s("name")); addProperty("plot", o.s("plot")); addProperty("genre", o.s("genre"))
        addProperty("releasedate", o.s("releasedate")); addProperty("rating", o.s("rating")); addProperty("cast", o.s("cast"))
        addProperty("director", o.s("director")); addProperty("tmdb_id", o.s("tmdb_id")); addProperty(image, logoUrl(o))
    }

    private fun vodInfo(m: JsonObject): JsonObject {
        val info = details(m, "movie_image").apply {
            val d = m.s("duration").split(':').mapNotNull { it.toIntOrNull() }
            addProperty("duration", m.s("duration"))
            addProperty("duration_secs", d.fold(0) { acc, v -> acc * 60 + v })
        }
        val movieData = JsonObject().apply {
            addProperty("stream_id", m.n("stream_id")); addProperty("name", m.s("name")); addProperty("added", "1704067200")
            addProperty("category_id", m.s("category_id")); addProperty("container_extension", m.s("container_extension"))
        }
        return JsonObject().apply { add("info", info); add("movie_data", movieData) }
    }

    private fun seriesInfo(s: JsonObject): JsonObject {
        val eps = episodes().filter { it.series === s }
        val seasons = JsonArray()
        val bySeason = JsonObject()
        eps.groupBy { it.season }.toSortedMap().forEach { (season, list) ->
            seasons.add(JsonObject().apply {
                addProperty("season_number", season); addProperty("name", "Season $season")
                addProperty("episode_count", list.size); addProperty("cover", logoUrl(s))
            })
            bySeason.add(season.toString(), array(list.map { e ->
                JsonObject().apply {
                    addProperty("id", e.o.s("id")); addProperty("episode_num", e.num); addProperty("title", e.o.s("title"))
                    addProperty("container_extension", e.o.s("container_extension").ifBlank { "mp4" })
                    add("info", JsonObject().apply {
                        addProperty("movie_image", logoUrl(s)); addProperty("plot", "${s.s("name")}: ${e.o.s("title")}")
                        // Every episode reports the same fixed 2700 seconds and "00:45:00",
                        // whatever catalog.json holds. The file actually served is the short
                        // sample.mp4, so the stated duration never matches the media.
                        addProperty("duration_secs", 2700); addProperty("duration", "00:45:00")
                    })
                    addProperty("custom_sid", ""); addProperty("added", "1704067200"); addProperty("season", e.season)
                    addProperty("direct_source", "")
                }
            }))
        }
        return JsonObject().apply { add("seasons", seasons); add("info", details(s, "cover")); add("episodes", bySeason) }
    }

    /** get_short_epg (the next [limit] programmes not ended) or get_simple_data_table (all, with archive flags). */
    private fun epg(id: String, limit: Int, table: Boolean): JsonObject {
        val now = now()
        val listings = JsonArray()
        channel(id)?.let { ch ->
            programmes(ch, now).filter { table || it.stop > now }.take(limit).forEach { p ->
                listings.add(JsonObject().apply {
                    addProperty("id", "${ch.s("stream_id")}${p.n}"); addProperty("epg_id", "1")
                    addProperty("title", b64(p.title)); addProperty("lang", "en")
                    addProperty("start", time(p.start)); addProperty("end", time(p.stop))
                    addProperty("description", b64(p.description)); addProperty("channel_id", ch.s("epg_channel_id"))
                    addProperty("start_timestamp", p.start.toString()); addProperty("stop_timestamp", p.stop.toString())
                    if (table) {
                        addProperty("now_playing", if (p.start <= now && now < p.stop) 1 else 0)
                        addProperty("has_archive", if (archived(ch, p, now)) 1 else 0)
                    }
                })
            }
        }
        return JsonObject().apply { add("epg_listings", listings) }
    }

    // ── M3U ──

    private fun getPhp(request: RecordedRequest, url: HttpUrl): MockResponse {
        val a = account(url.queryParameter("username"), url.queryParameter("password")) ?: return refused()
        if (!active(a)) return text(403, "text/plain", "Account ${a.s("status")}")
        if (a.s("m3u") == "false") return text(200, "text/html; charset=utf-8",
            "<!DOCTYPE html><html><head><title>Access denied</title></head><body><h1>M3U download disabled</h1>" +
                "<p>Playlist downloads are disabled for this line. Use the player API.</p></body></html>")
        val type = url.queryParameter("type") ?: "m3u_plus"
        if (type != "m3u_plus" && type != "m3u") return text(400, "text/plain", "Unknown type $type")
        val ext = if (url.queryParameter("output") in setOf("m3u8", "hls")) "m3u8" else "ts"
        val body = m3u(a, base, type == "m3u_plus", ext).toByteArray()
        val gzip = request.getHeader("Accept-Encoding").orEmpty().contains("gzip")
        return MockResponse().setHeader("Content-Type", "audio/x-mpegurl")
            .setHeader("Content-Disposition", "attachment; filename=\"tv_channels_${a.s("username")}.m3u\"")
            .apply { if (gzip) setHeader("Content-Encoding", "gzip") }
            .setBody(if (gzip) gzip(body) else Buffer().write(body))
    }

    /** The catalogue as M3U: live channels, movies, then episodes (grouped by series name). */
    private fun m3u(a: JsonObject, prefix: String, plus: Boolean, liveExt: String): String {
        val cred = "${a.s("username")}/${a.s("password")}"
        val out = StringBuilder("#EXTM3U\n")
        fun entry(id: String, name: String, logo: String, group: String, address: String, opts: List<String> = emptyList()) {
            out.append(if (plus) "#EXTINF:-1 tvg-id=\"$id\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\",$name\n"
                else "#EXTINF:-1,$name\n")
            if (plus) opts.forEach { out.append("#EXTVLCOPT:").append(it).append('\n') }
            out.append(address).append('\n')
        }
        list("live").forEach { c ->
            val opts = listOfNotNull(c.s("user_agent").takeIf { it.isNotBlank() }?.let { "http-user-agent=$it" },
                c.s("referrer").takeIf { it.isNotBlank() }?.let { "http-referrer=$it" })
            entry(c.s("epg_channel_id"), c.s("name"), logoUrl(c, prefix), categoryName("live", c.s("category_id")),
                "$prefix/live/$cred/${c.s("stream_id")}.$liveExt", opts)
        }
        list("movies").forEach { m ->
            entry("", m.s("name"), logoUrl(m, prefix), categoryName("movie", m.s("category_id")),
                "$prefix/movie/$cred/${m.s("stream_id")}.${m.s("container_extension")}")
        }
        episodes().forEach { e ->
            val name = "%s S%02d E%02d".format(Locale.US, e.series.s("name"), e.season, e.num)
            entry("", name, logoUrl(e.series, prefix), e.series.s("name"),
                "$prefix/series/$cred/${e.o.s("id")}.${e.o.s("container_extension").ifBlank { "mp4" }}")
        }
        return out.toString()
    }

    private fun lists(request: RecordedRequest, name: String): MockResponse {
        val demo = list("accounts").first(::active)
        return when (name) {
            // To another host name of this server, so relative addresses differ by the URL they resolve against.
            "go" -> MockResponse().setResponseCode(302).setHeader("Location", "http://localhost:$port/lists/relative.m3u")
            "relative.m3u" -> text(200, "audio/x-mpegurl", m3u(demo, "..", true, "ts"))
            "playlist.m3u.gz" -> MockResponse().setHeader("Content-Type", "application/octet-stream")
                .setBody(gzip(m3u(demo, base, true, "ts").toByteArray()))
            "error.m3u" -> {
                val a = list("accounts").first { it.s("m3u") == "false" }
                MockResponse().setResponseCode(302).setHeader("Location",
                    "$base/get.php?username=${a.s("username")}&password=${a.s("password")}&type=m3u_plus&output=ts")
            }
            else -> text(404, "text/plain", "Not found")
        }
    }

    // ── Media ──

    /** /live|movie|series/<user>/<pass>/<id>.<ext>: the sample file when the id and extension are known. */
    private fun stream(request: RecordedRequest, seg: List<String>): MockResponse {
        val a = account(seg[1], seg[2]) ?: return refused()
        if (!active(a)) return text(403, "text/plain", "Account ${a.s("status")}")
        val id = seg[3].substringBefore('.')
        val ext = seg[3].substringAfter('.', "")
        return when (seg[0]) {
            "live" -> when {
                channel(id) == null -> null
                ext == "ts" -> media(request, "sample.ts", "video/mp2t")
                // The segment addresses from hls() resolve relative to this path, to
                // /live/<user>/<pass>/<id>.ts?seq=n. They come back here with ext "ts", and the
                // seq query is ignored, so each segment is the same sample.ts, not a continuing
                // stream.
                ext == "m3u8" -> text(200, "application/vnd.apple.mpegurl", hls(id))
                else -> null
            }
            "movie" -> movie(id)?.takeIf { it.s("container_extension") == ext }?.let { media(request, "sample.mp4", "video/mp4") }
            else -> episodes().firstOrNull { it.o.s("id") == id && ext == it.o.s("container_extension").ifBlank { "mp4" } }
                ?.let { media(request, "sample.mp4", "video/mp4") }
        } ?: text(404, "text/plain", "Not found")
    }

    /** A live HLS window of three segments, its sequence numbers following the clock. */
    private fun hls(id: String): String {
        val seq = now() / SEGMENT
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$SEGMENT\n#EXT-X-MEDIA-SEQUENCE:$seq\n")
            for (n in seq until seq + 3) append("#EXTINF:$SEGMENT.0,\n$id.ts?seq=$n\n")
        }
    }

    /** /timeshift/<user>/<pass>/<minutes>/<yyyy-MM-dd:HH-mm>/<id>.ts inside the channel's archive days. */
    private fun timeshift(request: RecordedRequest, seg: List<String>): MockResponse {
        val a = account(seg[1], seg[2]) ?: return refused()
        if (!active(a)) return text(403, "text/plain", "Account ${a.s("status")}")
        val minutes = seg[3].toIntOrNull() ?: 0
        val start = runCatching { format("yyyy-MM-dd:HH-mm").apply { isLenient = false }.parse(seg[4]).time / 1000 }.getOrNull()
        val ch = channel(seg[5].substringBefore('.'))
        val now = now()
        if (ch == null || ch.s("tv_archive") != "1" || !seg[5].endsWith(".ts") || minutes <= 0 || start == null ||
            start > now || start < now - ch.n("tv_archive_duration") * 86_400 - 60
        ) return text(404, "text/plain", "No archive")
        // Past the checks, neither the minutes nor the start time chooses what is sent. Any valid
        // window returns the whole sample.ts, not a recording of that length from that time.
        return media(request, "sample.ts", "video/mp2t")
    }

    private fun logo(request: RecordedRequest, name: String): MockResponse {
        // Only the name is matched: any known logo name returns the same logo.png, so every
        // channel, movie and series shows an identical image.
        val known = (list("live") + list("movies") + list("series")).any { "${it.s("logo")}.png" == name }
        return if (known) media(request, "logo.png", "image/png") else text(404, "text/plain", "Not found")
    }

    /** A file of stubs/provider, or the byte range asked for. */
    private fun media(request: RecordedRequest, name: String, type: String): MockResponse {
        val bytes = synchronized(files) { files.getOrPut(name) { File(dir, name).readBytes() } }
        val size = bytes.size
        var from = 0
        var to = size - 1
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(request.getHeader("Range").orEmpty().trim())
        val r = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) from = (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
            else { from = a.toInt(); if (b.isNotEmpty()) to = minOf(b.toInt(), size - 1) }
            if (from >= size || from > to) return r.setResponseCode(416).setHeader("Content-Range", "bytes */$size")
            r.setResponseCode(206).setHeader("Content-Range", "bytes $from-$to/$size")
        }
        if (request.method == "HEAD") return r.setBody(Buffer()).setHeader("Content-Length", to - from + 1)
        return r.setBody(Buffer().write(bytes, from, to - from + 1))
    }

    // ── Answers ──

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach(::add) }
    private fun json(body: JsonElement) = text(200, "application/json; charset=utf-8", body.toString())
    private fun refused() = text(401, "text/plain", "Invalid username or password")
    private fun text(code: Int, type: String, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body)
    private fun gzip(bytes: ByteArray) = Buffer().also { out -> GzipSink(out).buffer().use { it.write(bytes) } }
}
