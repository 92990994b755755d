package com.example.myplayer

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/**
 * Short programme guide from the Xtream `get_short_epg` endpoint.
 * Cached per `host|user|streamId` for [TTL].
 */
object Epg {
    private val cache = ConcurrentHashMap<String, Pair<Long, List<Program>>>()
    private val gate = Semaphore(3)               // at most three requests at a time
    private const val TTL = 2 * 60_000L

    /**
     * Takes the digits of the last path segment, e.g. ".../123.ts?x=1" gives "123".
     */
    private val ID = Regex("/(\\d+)(?:\\.[A-Za-z0-9]+)?(?:\\?.*)?$")
    private val B64 = Regex("^[A-Za-z0-9+/=]+$")
    fun streamId(url: String): String? = ID.find(url)?.groupValues?.get(1)

    suspend fun load(p: PlaylistInfo?, url: String): List<Program> {
        val id = streamId(url) ?: return emptyList()
        val a = p?.let { PlaylistLoader.account(it) } ?: return emptyList()
        val key = "${a.host}|${a.username}|$id"
        val now = System.currentTimeMillis()
        cache[key]?.let { (ts, list) -> if (now - ts < TTL) return list }
        val list = try {
            gate.withPermit {
                val ep = PlaylistLoader.endpoint(a, "get_short_epg") +
                    "&stream_id=$id&limit=4"
                Api.read(ep) { parse(it.readText()) }
            }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that cancelling the caller still cancels,
            // rather than becoming an empty guide.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        // Failures are cached too, as an empty list, so a failing stream is not requested again
        // until TTL has passed.
        cache[key] = now to list
        return list
    }

    private fun parse(body: String): List<Program> {
        val arr = JSONObject(body.trim()).optJSONArray("epg_listings")
            ?: return emptyList()
        val out = ArrayList<Program>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Entries without numeric start and stop times are skipped.
            val start = o.optString("start_timestamp").toLongOrNull() ?: continue
            val end = o.optString("stop_timestamp").toLongOrNull() ?: continue
            out.add(
                Program(
                    title = text(o.optString("title")),
                    description = text(o.optString("description")),
                    start = start * 1000,
                    end = end * 1000
                )
            )
        }
        val now = System.currentTimeMillis()
        // drop anything that already ended, order by start
        return out.filter { it.end > now }.sortedBy { it.start }
    }

    /** Title/description may arrive Base64-encoded: decode it when the
     *  result is readable UTF-8 text, otherwise keep the trimmed input. */
    internal fun text(raw: String?): String {
        val t = raw?.trim() ?: ""
        if (t.isEmpty()) return ""
        // Plain words can also match the Base64 alphabet and length, so the decoded result must
        // pass the checks below before it is used.
        if (t.length % 4 == 0 && B64.matches(t)) {
            val decoded = runCatching { String(Base64.decode(t, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
            if (decoded != null && !decoded.isBlank() && !decoded.contains('\uFFFD')) {
                // any control char other than newline means binary we couldn't make text; a plain word
                // such as "Kids" decodes to printable signs ("*'l"), so most characters must be letters
                return if (decoded.none { it.isISOControl() && it != '\n' } &&
                    decoded.count { it.isLetterOrDigit() || it.isWhitespace() } * 2 > decoded.length) decoded else t
            }
        }
        return t
    }
}

/** "6:30 PM" vs "18:30", in the device locale. */
fun formatClock(ms: Long, h24: Boolean): String =
    SimpleDateFormat(if (h24) "HH:mm" else "h:mm a", Locale.getDefault()).format(Date(ms))
