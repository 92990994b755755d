/*
 * Shows a two-step catch-up browser. The channel list comes from the account's get_live_streams
 * feed, keeps only archive-enabled streams and is cached per account in archCache. Picking a
 * channel sets `ch`, which swaps the list for Programs. Programs fetches that stream's
 * get_simple_data_table, groups the ended programmes into day chips, and hands a Channel with a
 * timeshift URL to onPlay. A null `ch` means the channel list is showing, and both back paths
 * clear `ch` before they call onBack.
 */
package com.example.myplayer

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.stream.JsonReader
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException

/**
 * `days` holds tv_archive_duration, or 0 when that field is missing or not a number; parsePrograms
 * reads 0 as no age limit.
 */
private class ArchChannel(val id: String, val name: String, val logo: String?, val days: Int)

/**
 * `start` and `end` are epoch milliseconds. `startText` begins with a "yyyy-MM-dd HH:mm" shape:
 * its first 10 characters group programmes by day, and timeshiftUrl slices it at fixed positions.
 */
private class ArchProgram(val title: String, val startText: String, val start: Long, val end: Long)

/**
 * Catch-up screen: lists the channels that have an archive, then the recorded programmes
 * of the picked channel.
 */
@Composable
fun CatchupScreen(playlist: PlaylistInfo?, onBack: () -> Unit, onPlay: (Channel) -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { AppPrefs(ctx) }
    /**
     * Keyed on playlist, so a new playlist recomputes the account. A null account makes the loader
     * report an error, so no channel can be picked.
     */
    val account = remember(playlist) { playlist?.let { PlaylistLoader.account(it) } }
    /**
     * Null shows the channel list; non-null shows that channel's programmes.
     */
    var ch by remember { mutableStateOf<ArchChannel?>(null) }
    var query by remember { mutableStateOf("") }
    /**
     * Incremented by Retry. As a produceState key, any change restarts the loader, and a non-zero
     * value skips the cache read.
     */
    var attempt by remember { mutableIntStateOf(0) }

    /**
     * The first back press returns to the channel list, and only a second one leaves the screen.
     */
    BackHandler { if (ch != null) ch = null else onBack() }

    /**
     * produceState cancels its previous coroutine and starts again whenever account or attempt
     * changes.
     */
    val channels by produceState<Load<List<ArchChannel>>>(
        Load.Busy, account, attempt,
    ) {
        // Reset first, so a retry shows the loading view instead of the old error.
        value = Load.Busy
        value = try {
            val a = account ?: throw IllegalArgumentException(
                "Catch-up needs an Xtream account (server, username, password) " +
                    "or a get.php link."
            )
            // Cache the filtered catch-up list per account; only a retry (attempt > 0) forces a refetch.
            val key = CatalogStore.source(a)
            // Reads and writes both lock archCache, because it is a plain HashMap. Since attempt
            // is never reset, once a retry has happened every later reload in this composition
            // skips the cached list.
            synchronized(archCache) { if (attempt == 0) archCache[key] else null }
                ?.let { Load.Ok(it) }
                ?: run {
                    val list = ArrayList<ArchChannel>()
                    // Entries are collected while the JSON streams in, with only the ARCH_KEEP
                    // fields available in `f`.
                    Api.read(PlaylistLoader.endpoint(a, "get_live_streams")) { rd ->
                        JsonReader(rd).use { r ->
                            CatalogJson.array(r, {}, ARCH_KEEP) { f ->
                                val id = f["stream_id"]
                                // An entry is kept only if tv_archive is exactly "1" and stream_id
                                // is non-blank. A blank name becomes "—", and an icon that is
                                // blank or the literal text "null" becomes null.
                                if (f["tv_archive"] == "1" && !id.isNullOrBlank()) list += ArchChannel(
                                    id,
                                    f["name"].orEmpty().ifBlank { "—" },
                                    f["stream_icon"]?.takeIf { it.isNotBlank() && it != "null" },
                                    f["tv_archive_duration"]?.toIntOrNull() ?: 0,
                                )
                            }
                        }
                    }
                    // The freshly fetched list replaces any cached one under the same source key.
                    synchronized(archCache) { archCache[key] = list }
                    Load.Ok(list)
                }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation by a key change is not shown to the user as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes an error view whose Retry bumps attempt.
            Load.Err(e.message ?: "Unable to load.")
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Mi.bg)
            .padding(8.dp),
        Arrangement.Top, Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Same back behaviour as the BackHandler above.
            IconButton(onClick = { if (ch != null) ch = null else onBack() }) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"),
                    tint = Color.White,
                )
            }
            // The channel list header holds the search field and title; inside a channel, the
            // header shows only its name.
            if (ch == null) {
                SearchField(
                    query,
                    { query = it },
                    Modifier.weight(1f),
                )
                Text(
                    tr("Catch-up"), Modifier.padding(horizontal = 12.dp), color = Mi.hot, fontSize = 18.sp,
                )
            } else {
                Text(
                    ch!!.name, Modifier.weight(1f), color = Mi.hot,
                    fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            ClockText(prefs.clock24)
        }
        if (ch == null) {
            when (val c = channels) {
                Load.Busy -> BrandedLoading()
                is Load.Err -> Message(c.m) { attempt++ }
                is Load.Ok -> {
                    val q = query
                    // Matching is case-insensitive on the trimmed query, and a blank query shows
                    // every channel. For example, " bbc " matches "BBC One".
                    val shown = c.v.filter { q.isBlank() || it.name.contains(q.trim(), true) }
                    // Tells apart a playlist with no archive channels from a search that matched
                    // nothing.
                    if (shown.isEmpty()) {
                        Box(Modifier.fillMaxSize(), Alignment.Center) {
                            Text(
                                tr(
                                    if (c.v.isEmpty()) {
                                        "No channel with catch-up on this playlist."
                                    } else {
                                        "Nothing here"
                                    }
                                ),
                                color = Mi.muted, textAlign = TextAlign.Center,
                            )
                        }
                    } else {
                        LazyColumn(Modifier.fillMaxSize()) {
                            // Items are keyed by stream id, so focus and remembered state follow
                            // the channel when the filter changes.
                            items(shown, key = { it.id }) { c ->
                                var f by remember { mutableStateOf(false) }
                                // `f` drives the D-pad highlight, and hasFocus also counts focus
                                // held by a child. onFocusChanged sits before focusable so it sees
                                // that node's focus. Clicking sets `ch`, which opens Programs.
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .then(
                                            if (f) Modifier
                                                .background(Mi.hot.copy(alpha = 0.22f))
                                                .border(2.dp, Mi.hot, RoundedCornerShape(6.dp))
                                            else Modifier
                                        )
                                        .onFocusChanged { f = it.isFocused || it.hasFocus }
                                        .focusable()
                                        .clickable { ch = c }
                                        .padding(10.dp),
                                ) {
                                    // Shows the archive length in days, which is 0 when the server
                                    // gave none.
                                    Text(
                                        "${c.name} · " + tr("%d d", c.days),
                                        color = if (f) Mi.onAccent else Color.White,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } else if (account != null) {
            // The account check satisfies the type. `ch` can only be set from a loaded list, which
            // needs an account.
            Programs(account, ch!!, prefs.clock24, onPlay)
        }
    }
}

/** Error text with a retry button. */
@Composable
private fun Message(text: String, retry: () -> Unit) {
    // Centres the message with a Retry button below it; the caller decides what a retry does.
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        Arrangement.Center,
        Alignment.CenterHorizontally,
    ) {
        Text(
            text,
            color = Mi.error,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = retry,
            colors = ButtonDefaults.buttonColors(containerColor = Mi.crimson),
        ) {
            Text(tr("Retry"))
        }
    }
}

/**
 * Loads and shows the archived programmes of one channel. It offers one chip per day, newest
 * first, and a list of that day's programmes below. Its own retry counter and selected day live
 * here, so they reset when the channel view leaves composition.
 */
@Composable
private fun Programs(account: PlaylistInfo, ch: ArchChannel, h24: Boolean, onPlay: (Channel) -> Unit) {
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on the channel id, so switching channels drops back to the default day. Null means the
    // newest day.
    var day by remember(ch.id) { mutableStateOf<String?>(null) }

    // Refetches when the channel or attempt changes. parsePrograms reads the whole response as one
    // string, and a JSON error becomes a Load.Err.
    val programs by produceState<Load<List<ArchProgram>>>(Load.Busy, ch.id, attempt) {
        value = Load.Busy
        value = try {
            Load.Ok(
                Api.read(
                    PlaylistLoader.endpoint(account, "get_simple_data_table") + "&stream_id=${ch.id}",
                ) { rd -> parsePrograms(rd.readText(), ch.days) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Unable to load the programmes.")
        }
    }
    when (val c = programs) {
        Load.Busy -> BrandedLoading()
        is Load.Err -> Message(c.m) { attempt++ }
        is Load.Ok -> {
            // The return leaves Programs, so no day chips are drawn for an empty list.
            if (c.v.isEmpty()) {
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Text(tr("No recorded programme for this channel."), color = Mi.muted)
                }
                return
            }
            // The list is already sorted newest first, so days keep that order and `days.first()`
            // is the most recent day.
            val days = c.v.map { it.startText.take(10) }.distinct()
            // A stored day that is gone from a reloaded list falls back to the newest day.
            val cur = day?.takeIf { it in days } ?: days.first()
            LazyRow(Modifier.padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(days) { d ->
                    var f by remember { mutableStateOf(false) }
                    Chip(
                        dayLabel(d),
                        selected = d == cur,
                        focused = f,
                        onFocus = { f = it },
                        onClick = { day = d },
                    )
                }
            }
            // Compares against the 10-character day prefix taken above.
            val dayItems = c.v.filter { it.startText.startsWith(cur) }
            LazyColumn(Modifier.fillMaxSize()) {
                // Keying by start is unique because parsePrograms keeps one entry per start time.
                items(dayItems, key = { it.start }) { p ->
                    var f by remember { mutableStateOf(false) }
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .then(
                                if (f) Modifier
                                    .background(Mi.hot.copy(alpha = 0.22f))
                                    .border(2.dp, Mi.hot, RoundedCornerShape(6.dp))
                                else Modifier
                            )
                            .onFocusChanged { f = it.isFocused || it.hasFocus }
                            .focusable()
                            .clickable {
                                // The programme plays under its channel; the URL points at the
                                // exact recorded slot.
                                onPlay(
                                    Channel(
                                        name = p.title,
                                        group = ch.name,
                                        logo = ch.logo,
                                        url = timeshiftUrl(account, p, ch.id),
                                    )
                                )
                            }
                            .padding(10.dp),
                    ) {
                        Column {
                            Text(
                                p.title, color = if (f) Mi.onAccent else Color.White,
                                maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                            // Shows the start and end times as a clock range in the user's
                            // 12/24-hour setting.
                            Text(
                                formatClock(p.start, h24) + " → " + formatClock(p.end, h24),
                                color = if (f) Mi.onAccent else Mi.muted, fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Keeps every ended, recorded programme of the last `days` days (all of them when `days` is 0). */
private fun parsePrograms(body: String, days: Int): List<ArchProgram> {
    // A body without epg_listings gives an empty list, while a body that is not valid JSON throws
    // into the caller's error branch.
    val listings = JSONObject(body.trim()).optJSONArray("epg_listings") ?: return emptyList()
    val now = System.currentTimeMillis()
    // days is widened to Long before multiplying, so for example 3 days gives now − 259,200,000
    // ms. When days is 0 the floor is Long.MIN_VALUE, which admits every start.
    val floor = if (days > 0) now - days * 86_400_000L else Long.MIN_VALUE
    // Uses the device time zone; Locale.US keeps the digits ASCII for the fixed-position slicing
    // in timeshiftUrl.
    val local = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val out = ArrayList<ArchProgram>()
    for (i in 0 until listings.length()) {
        // Entries that are not objects, or whose timestamps do not parse as numbers, are skipped.
        // The timestamps are seconds, turned into milliseconds.
        val o = listings.optJSONObject(i) ?: continue
        val start = (o.optString("start_timestamp").toLongOrNull() ?: continue) * 1000L
        val stop = (o.optString("stop_timestamp").toLongOrNull() ?: continue) * 1000L
        // Programmes still airing or upcoming are left out, because only ended ones can be
        // replayed.
        if (stop <= now) {
            // A missing has_archive counts as archived; only an explicit "0" excludes the
            // programme.
            if (start >= floor && (!o.has("has_archive") || o.optString("has_archive") != "0")) {
                // The server's "start" text is used only if it has at least 16 characters, which
                // is the length timeshiftUrl slices up to. Otherwise the text is formatted locally
                // from the timestamp.
                out += ArchProgram(
                    Epg.text(o.optString("title")).ifBlank { "—" },
                    o.optString("start").takeIf { it.length >= 16 } ?: local.format(Date(start)),
                    start, stop,
                )
            }
        }
    }
    // One programme per start time, newest first.
    return out.distinctBy { it.start }.sortedByDescending { it.start }
}

/**
 * Timeshift URL (server/timeshift/user/pass/duration/date/id.ts) with the programme's exact
 * duration in minutes.
 */
private fun timeshiftUrl(a: PlaylistInfo, p: ArchProgram, id: String): String {
    // Uses integer minutes, rounded down and at least 1. For example, 45 min 30 s is 2,730,000 ms
    // / 60,000 = 45.
    val dur = ((p.end - p.start) / 60_000L).coerceAtLeast(1L)
    val d = p.startText // "yyyy-MM-dd HH:mm:ss"
    // Builds date:hour-minute from the fixed slices. For example, "yyyy-MM-dd 21:05:00" gives
    // "yyyy-MM-dd:21-05".
    val date = "${d.substring(0, 10)}:${d.substring(11, 13)}-${d.substring(14, 16)}"
    // Trailing slashes are stripped from the host so the path gets no double slash. Username,
    // password and stream id are percent-encoded as path segments.
    return "${a.host.orEmpty().trim().trimEnd('/')}/timeshift/${Uri.encode(a.username.orEmpty())}/" +
            "${Uri.encode(a.password.orEmpty())}/$dur/$date/${Uri.encode(id)}.ts"
}

/**
 * Turns a yyyy-MM-dd prefix into a short weekday, day and month label in the device locale. If
 * parsing fails, the raw prefix is returned unchanged.
 */
private fun dayLabel(d: String): String = runCatching {
    val lab = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d)
    if (lab == null) null else SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(lab)
}.getOrNull() ?: d

/** Only the fields the channel picker needs. */
private val ARCH_KEEP = setOf("stream_id", "name", "stream_icon", "tv_archive", "tv_archive_duration")

/**
 * Shared by every CatchupScreen in the process, keyed by CatalogStore.source, with no size limit;
 * every access locks the map itself.
 */
private val archCache = HashMap<String, List<ArchChannel>>()
