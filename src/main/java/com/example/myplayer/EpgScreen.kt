/*
 * Shows a live-TV programme guide. EpgScreen loads the playlist's live categories through
 * loadCategories and shows a loading bar or an error with Retry; on success it hands the optional
 * full-list handle and the categories to Guide. Guide fetches one page of channels at a time for
 * the selected category and search text, with a category sidebar and Prev/Next paging. Each EpgRow
 * fetches its own programme list after a short wait and picks the current and next programme from
 * it. Changing a key of a produceState producer (attempt, sel, query, page, url) cancels the
 * running load and starts a new one.
 */
package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Entry point for the guide screen. A null playlist ends in the error state with "Select a
 * playlist first."; onExpired is called only for error messages that isExpiredMessage accepts.
 */
@Composable
fun EpgScreen(playlist: PlaylistInfo?, onBack: () -> Unit, onPlay: (Channel) -> Unit, onExpired: (String) -> Unit = {}) {
    val ctx = LocalContext.current
    val prefs = remember { AppPrefs(ctx) }
    BackHandler(onBack = onBack)
    // Two loading paths: a provider that can list categories stays lazy,
    // anything else opens the whole list and groups it.
    var attempt by remember { mutableIntStateOf(0) }
    // The producer reruns whenever playlist or attempt changes, so the Retry button works by
    // incrementing attempt and reloading the same playlist.
    val state by produceState<Load<Pair<CatalogRef?, List<Cat>>>>(Load.Busy, playlist, attempt) {
        // Resetting to Busy first makes a retry show the loading view instead of the previous
        // error while the new load runs.
        value = Load.Busy
        value = try {
            requireNotNull(playlist) { "Select a playlist first." }
            loadCategories(playlist, "live", prefs).let { Load.Ok(it.ref to it.cats) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen or restarting the producer is
            // not shown as a load error.
            throw e
        } catch (e: Exception) {
            Load.Err((e.message ?: "Unable to load.").also { if (isExpiredMessage(it)) onExpired(it) })
        }
    }

    Column(Modifier.fillMaxSize().background(Mi.bg).padding(8.dp)) {
        when (val s = state) {
            Load.Busy -> {
                Bar(tr("EPG"), onBack)
                BrandedLoading()
            }
            is Load.Err -> {
                Bar(tr("EPG"), onBack)
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.m, color = Mi.error, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    // Retry only bumps the counter; produceState sees the new key and starts a
                    // fresh load.
                    Button(onClick = { attempt++ }, colors = ButtonDefaults.buttonColors(containerColor = Mi.crimson)) { Text(tr("Retry")) }
                }
            }
            is Load.Ok -> Guide(playlist!!, s.v.first, s.v.second, prefs, onBack, onPlay)
        }
    }
}

/** The categories of [kind]: a provider that can list them stays lazy (no list open yet); anything
 *  else opens the whole list and groups it. */
internal suspend fun loadCategories(playlist: PlaylistInfo, kind: String, prefs: AppPrefs): Init {
    // lazy is non-null only when the provider can list categories and the listing succeeded; a
    // null here sends control to the full-list fallback below.
    val lazy = if (PlaylistLoader.canLazy(playlist)) {
        try {
            PlaylistLoader.categories(playlist, kind).map { (id, name) ->
                Cat(id = id, name = name)
            }.filterNot { prefs.isHidden(kind, it.name) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // For an xtream playlist a listing failure goes to the caller; for any other type it
            // becomes null so that opening the whole list is tried.
            if (playlist.type.equals("xtream", ignoreCase = true)) throw e else null
        }
    } else null
    // An empty lazy list still counts as success: Init(null, emptyList()) reaches Guide, where sel
    // is 0, cat is null and the page load fails with "No category available."
    return if (lazy != null) {
        Init(null, lazy)
    } else {
        val ref = PlaylistLoader.open(playlist, kind)
        // In the fallback each group name becomes a category with a null id, after hidden names
        // are dropped.
        val cats = PlaylistLoader.groups(ref).filterNot { prefs.isHidden(kind, it) }.map { Cat(null, it) }
        Init(ref, cats)
    }
}

/**
 * Header with a back arrow and a title, used while loading and on error.
 */
@Composable
internal fun Bar(title: String, onBack: () -> Unit) {
    Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"), tint = Color.White) }
        Text(title, color = Mi.hot, fontSize = 20.sp)
    }
}

/**
 * Shows the category sidebar, the search and clock header, one page of channel rows and the paging
 * controls for a loaded catalogue.
 */
@Composable
private fun Guide(
    playlist: PlaylistInfo,
    ref: CatalogRef?,
    cats: List<Cat>,
    prefs: AppPrefs,
    onBack: () -> Unit,
    onPlay: (Channel) -> Unit,
) {
    val ctx = LocalContext.current
    val user = remember { UserData(ctx) }
    val source = remember(playlist) { CatalogStore.source(playlist) }
    val hasAccount = remember(playlist) { PlaylistLoader.account(playlist) != null }
    // With a full-list ref, sel starts at -1, so cats.getOrNull(-1) is null and the page covers
    // the whole list; in lazy mode it starts at 0, the first category. Both sel and page survive
    // recreation through rememberSaveable.
    var sel by rememberSaveable { mutableIntStateOf(if (ref != null) -1 else 0) }
    var page by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    val cat = cats.getOrNull(sel)

    // Channels arrive a page at a time; programmes are fetched per visible row.
    val result by produceState<Load<CatalogPage>>(Load.Busy, query, sel, page) {
        value = Load.Busy
        if (query.isNotEmpty()) delay(250) // debounce keystrokes, not every letter
        value = try {
            // A full-list ref serves every page; otherwise the selected category is opened again
            // each time the producer runs, with an empty id when the category has none.
            val r = ref ?: run {
                val c = checkNotNull(cat) { "No category available." }
                PlaylistLoader.openCategory(playlist, "live", c.id ?: "", c.name)
            }
            // A stored channel order for this source and category name is passed to page; with no
            // category the order is empty.
            val order = cat?.name?.let { user.channelOrder(source, it) } ?: emptyList()
            Load.Ok(PlaylistLoader.page(r, query, cat?.name, page, order))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: "Unable to read the catalogue.")
        }
    }

    Row(Modifier.fillMaxSize()) {
        if (cats.isNotEmpty()) {
            // Picking a category also resets page to 0, so the new category starts at its first
            // page rather than at the old page number.
            Sidebar(
                Modifier.width(200.dp).fillMaxHeight(),
                cats,
                sel,
                ref != null,
                { sel = it; page = 0 },
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"), tint = Color.White) }
                // Each edit resets page to 0 and restarts the producer, which then waits out the
                // debounce before loading.
                SearchField(query, { query = it; page = 0 }, Modifier.weight(1f))
                Text(tr("EPG"), color = Mi.hot, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 12.dp))
                // Wall clock, using the same 12/24-hour setting as the guide rows.
                ClockText(prefs.clock24)
            }
            // Only a notice: the channel list below still loads without an account, and the rows
            // still ask Epg for programmes.
            if (!hasAccount) {
                Text(
                    tr("The programme guide needs an Xtream account (or a get.php link). This playlist has none."),
                    color = Mi.muted, fontSize = 12.sp,
                    modifier = Modifier.padding(start = 12.dp, top = 6.dp),
                )
            }
            when (val s = result) {
                Load.Busy -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Mi.hot)
                }
                is Load.Err -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(s.m, color = Mi.error, textAlign = TextAlign.Center)
                }
                is Load.Ok -> {
                    val data = s.v
                    if (data.items.isEmpty()) {
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(tr("Nothing here"), color = Mi.muted)
                        }
                    } else {
                        // Keyed so each query, category and page gets a fresh list.
                        key(query, sel, page) {
                            LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                                // Rows are keyed by entry id. Their displayed number counts across
                                // pages with 100 per page: index 4 on page 2 shows 2 * 100 + 4 + 1
                                // = 205.
                                itemsIndexed(data.items, key = { _, e -> e.id }) { idx, e ->
                                    EpgRow(number = page * 100 + idx + 1, e = e, playlist = playlist, h24 = prefs.clock24) {
                                        onPlay(e.channel())
                                    }
                                }
                            }
                        }
                    }
                    // Ceiling division by the page size of 100: a total of 250 gives (250 + 99) /
                    // 100 = 3 pages; a total of 0 gives 0, raised to 1, so the label reads "1 /
                    // 1".
                    val pages = ((data.total + 100 - 1) / 100).coerceAtLeast(1)
                    // page is clamped for display and navigation. If page is 5 while pages is 3,
                    // visible is 2, the label shows "3 / 3" and Prev sets page to 1.
                    val visible = page.coerceIn(0, pages - 1)
                    val nav = ButtonDefaults.textButtonColors(
                        contentColor = Mi.hot,
                        disabledContentColor = Color(0x66C9A3AC),
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Prev is disabled on the first page and Next on the last, so navigation
                        // never moves outside 0 until pages - 1.
                        TextButton(onClick = { page = visible - 1 }, enabled = visible > 0, colors = nav) {
                            Text("‹ ${tr("Prev")}")
                        }
                        Text(
                            "${visible + 1} / $pages",
                            color = Mi.muted, fontSize = 12.sp,
                        )
                        TextButton(onClick = { page = visible + 1 }, enabled = visible + 1 < pages, colors = nav) {
                            Text("${tr("Next")} ›")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One channel line: its number, logo and name, then the current programme with time range and
 * progress bar and the next programme, or a dash when neither is known.
 */
@Composable
internal fun EpgRow(number: Int, e: CatalogEntry, playlist: PlaylistInfo, h24: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // Wait 300 ms before asking, so rows scrolled past quickly never request.
    val programs by produceState(emptyList<Program>(), e.url) {
        delay(300)
        value = Epg.load(playlist, e.url)
    }
    // The first programme that isNow wins, so list order decides ties.
    val now = programs.firstOrNull { it.isNow() }
    // Next is the first other programme starting at or after the current one's end. With no
    // current programme it is the first one starting at or after the present time, so a gap in the
    // guide still shows an upcoming show.
    val next = if (now != null) programs.firstOrNull { it != now && it.start >= now.end }
    else programs.firstOrNull { it.start >= System.currentTimeMillis() }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.5.dp)
            .clip(shape).background(Mi.panel).tvClickable(shape, onClick)
            .padding(horizontal = 8.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(number.toString(), color = Mi.hot, fontSize = 12.sp, modifier = Modifier.width(34.dp))
        // The logo is requested at 72 px with crossfade off and scaled to fit a 34 dp box.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(e.logo).size(72).crossfade(false).build(),
            contentDescription = null,
            modifier = Modifier.size(34.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.width(150.dp)) {
            Text(e.name, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            if (now == null && next == null) {
                // Shown while loading and when the channel has no guide data.
                Text("—", color = Mi.muted, fontSize = 12.sp)
            }
            if (now != null) {
                Text(
                    "${tr("NOW")}  ${formatClock(now.start, h24)} – ${formatClock(now.end, h24)}  ${now.title}",
                    color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The progress lambda is read when the bar is drawn, so it uses now.progress() at
                // that moment rather than a fixed value.
                LinearProgressIndicator(
                    progress = { now.progress() },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).height(2.dp),
                    color = Mi.hot, trackColor = Mi.line,
                )
            }
            if (next != null) {
                Text(
                    "${tr("NEXT")}  ${formatClock(next.start, h24)}  ${next.title}",
                    color = Mi.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
