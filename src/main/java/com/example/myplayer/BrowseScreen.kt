/*
 * Browses one kind of catalogue (live, movie or series) as a category sidebar beside a paged,
 * searchable grid or list. BrowseScreen loads the category list with loadCategories and hands it
 * to Browser. Browser then loads one page at a time, either from PlaylistLoader or, for the three
 * virtual lists, from UserData through savedPage. Favourites, pinned category order and
 * per-category channel order are written to UserData, and every write bumps a tick that re-reads
 * them in place. BrowseMemory keeps the chosen category, page and scroll point per source and
 * kind, so returning to the screen restores them.
 */
package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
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
import kotlinx.coroutines.launch

/**
 * The ids of the lists built from UserData rather than the catalogue: Favorites, Continue Watching
 * and Last Watched.
 */
private val VIRTUAL = setOf(VIRT_FAV, VIRT_RESUME, VIRT_LAST)

// Series rows have no address, so a favourite series is kept under "series:<id>".
private const val SERIES_URL = "series:"

/**
 * Categories without an id are told apart by name.
 */
private fun Cat.key() = id ?: name

/** The address a favourite is kept under. */
internal fun favUrl(e: CatalogEntry) = if (e.url.isBlank()) SERIES_URL + e.seriesId else e.url

/**
 * Undoes favUrl for series. A saved "series:42" comes back with url "" and seriesId "42", so
 * opening it goes to the episode screen.
 */
private fun SavedItem.browseEntry(): CatalogEntry = entry().let { e ->
    if (url.startsWith(SERIES_URL)) e.copy(url = "", seriesId = url.removePrefix(SERIES_URL)) else e
}

/** A row is left out when its category is hidden, or its name is, or the parental filter matches it. */
internal fun AppPrefs.hides(kind: String, e: CatalogEntry) = isHidden(kind, e.group) || isHidden(kind, e.name)

/** One page of a list kept in [UserData], searched by name like the catalogue pages. */
internal fun savedPage(items: List<CatalogEntry>, query: String, page: Int): CatalogPage {
    // The query is trimmed, so a blank search matches every item.
    val q = query.trim()
    val hits = items.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) }
    // Ceiling division with at least one page. For example, 2×PAGE_SIZE+1 hits gives 3 pages, and
    // 0 hits gives 1.
    val pages = ((hits.size + CatalogStore.PAGE_SIZE - 1) / CatalogStore.PAGE_SIZE).coerceAtLeast(1)
    // An out-of-range page is clamped, so page 7 of 3 returns the last page. The total counts all
    // hits, not just this page.
    return CatalogPage(hits.drop(page.coerceIn(0, pages - 1) * CatalogStore.PAGE_SIZE).take(CatalogStore.PAGE_SIZE), hits.size)
}

/**
 * Live TV, Movies or Series ([kind] "live", "movie", "series"): categories, the virtual lists of
 * [UserData], pages with search, favourites and the user's orders. A channel plays, a movie or a
 * series opens its detail screen.
 */
@Composable
fun BrowseScreen(
    kind: String,
    playlist: PlaylistInfo?,
    onBack: () -> Unit,
    onPlay: (Channel, ResumeCtx) -> Unit,
    onOpen: (Screen) -> Unit,
    onExpired: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    val prefs = remember { AppPrefs(ctx) }
    BackHandler(onBack = onBack)
    val title = tr(when (kind) { "live" -> "Live TV"; "movie" -> "Movies"; else -> "Series" })
    var attempt by remember { mutableIntStateOf(0) }
    // Loaded as the EPG is (loadCategories): lazy categories with an Xtream account, else the whole list.
    val state by produceState<Load<Init>>(Load.Busy, playlist, attempt) {
        value = Load.Busy
        value = try {
            // With no playlist, this message becomes the Err text.
            requireNotNull(playlist) { "Select a playlist first." }
            Load.Ok(loadCategories(playlist, kind, prefs))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An expired-account message also calls onExpired, which in Portal pushes the expiry
            // screen over this one.
            Load.Err((e.message ?: "Unable to load.").also { if (isExpiredMessage(it)) onExpired(it) })
        }
    }

    Column(Modifier.fillMaxSize().background(Mi.bg).padding(8.dp)) {
        when (val s = state) {
            Load.Busy -> {
                Bar(title, onBack)
                BrandedLoading()
            }
            is Load.Err -> {
                Bar(title, onBack)
                Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(tr(s.m), color = Mi.error, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { attempt++ }, colors = ButtonDefaults.buttonColors(containerColor = Mi.crimson)) { Text(tr("Retry")) }
                }
            }
            is Load.Ok -> Browser(kind, title, playlist!!, s.v, prefs, onBack, onPlay, onOpen, onExpired)
        }
    }
}

@Composable
private fun Browser(
    kind: String,
    title: String,
    playlist: PlaylistInfo,
    init: Init,
    prefs: AppPrefs,
    onBack: () -> Unit,
    onPlay: (Channel, ResumeCtx) -> Unit,
    onOpen: (Screen) -> Unit,
    onExpired: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val user = remember { UserData(ctx) }
    val scope = rememberCoroutineScope()
    // source is the key that UserData lists and BrowseMemory are stored under for this playlist.
    val source = remember(playlist) { CatalogStore.source(playlist) }
    // Favourites are kept per kind, so each screen lists and moves only its own.
    val favKey = "$source:$kind"
    // The memory outlives this screen. Reading it here restores the category, page and scroll
    // point when the user comes back.
    val mem = remember(source, kind) { BrowseMemory.at("$source:$kind") }
    // Bumped by every change to the user's lists and orders, so they are read again.
    var tick by remember { mutableIntStateOf(0) }
    // Live gets Favorites and Last Watched only. Movies and series also get Continue Watching.
    val virtual = remember(kind) {
        listOfNotNull(
            Cat(VIRT_FAV, tr("♥ Favorites")),
            Cat(VIRT_RESUME, tr("▶ Continue Watching")).takeIf { kind != "live" },
            Cat(VIRT_LAST, tr("🕘 Last Watched")),
        )
    }
    // Pinned categories first, in their pinned order; the rest keep the provider's order.
    val cats = remember(init, tick) {
        val pins = user.categoryOrder(source, kind)
        virtual + init.cats.sortedBy { c -> pins.indexOf(c.name).let { if (it < 0) Int.MAX_VALUE else it } }
    }
    // null is the default: "All" of an opened list, else the first real category.
    var selKey by remember { mutableStateOf(mem.cat) }
    // If selKey matches no category, the choice is: -1 (no category, i.e. "All") when an opened
    // list exists, 0 (Favorites) when there are no real categories, else virtual.size, the first
    // real one. cat is null for -1.
    val sel = cats.indexOfFirst { it.key() == selKey }.takeIf { it >= 0 }
        ?: if (init.ref != null) -1 else if (init.cats.isEmpty()) 0 else virtual.size
    val cat = cats.getOrNull(sel)
    var page by remember { mutableIntStateOf(mem.page) }
    var query by remember { mutableStateOf("") }
    var moving by remember { mutableStateOf<MoveTarget?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var pinPending by remember { mutableStateOf(false) }
    val favs = remember(tick) { user.favorites(favKey).map { it.url }.toSet() }
    // Progress is read only for Continue Watching. Other lists draw no progress bar.
    val progress = remember(tick, cat) {
        if (cat?.id == VIRT_RESUME) user.resume(source, kind).associate { it.url to it.progress() } else emptyMap()
    }

    // The position comes back once, for the list the user left; every other list starts at the top.
    val listKey = Triple(cat?.key(), page, query)
    // An array rather than state, so clearing the flag during remember does not trigger
    // recomposition.
    val restoring = remember { booleanArrayOf(true) }
    // Only the first grid built gets the saved index and offset. Every later listKey starts at 0.
    val grid = remember(listKey) {
        val back = restoring[0]
        restoring[0] = false
        LazyGridState(if (back) mem.index else 0, if (back) mem.offset else 0)
    }
    // Each new grid writes its scroll point into mem as it moves.
    LaunchedEffect(grid) {
        snapshotFlow { grid.firstVisibleItemIndex to grid.firstVisibleItemScrollOffset }
            .collect { (i, o) -> mem.index = i; mem.offset = o }
    }
    // Runs after each successful composition, so mem always holds what is on screen.
    SideEffect { mem.cat = selKey; mem.page = page }
    // Keyed on notice, so a new message restarts the 2.5 s timer.
    LaunchedEffect(notice) { if (notice != null) { delay(2500); notice = null } }

    // The listKey of the last finished load, whether it succeeded or failed.
    var loaded by remember { mutableStateOf<Any?>(null) }
    val result by produceState<Load<CatalogPage>>(Load.Busy, listKey, tick) {
        // A change of the user's lists reloads in place; a new list shows the spinner.
        val fresh = loaded != listKey
        if (fresh) value = Load.Busy
        // Each keystroke changes listKey and restarts this producer, so only a query left alone
        // for 250 ms is loaded.
        if (fresh && query.isNotEmpty()) delay(250)
        value = try {
            val pg = when (cat?.id) {
                in VIRTUAL -> savedPage(
                    when (cat?.id) {
                        VIRT_FAV -> user.favorites(favKey)
                        VIRT_RESUME -> user.resume(source, kind)
                        else -> user.lastWatched(source, kind)
                    }.map { it.browseEntry() },
                    query, page,
                )
                else -> {
                    // Without an opened list, the category is opened by id and name. A null
                    // category passes empty strings.
                    val r = init.ref ?: PlaylistLoader.openCategory(playlist, kind, cat?.id ?: "", cat?.name ?: "")
                    // sortAz is set on CatalogStore before paging, so the live page follows the
                    // user's A–Z setting.
                    if (kind == "live") CatalogStore.sortAz = prefs.sortAz
                    // A saved channel order applies inside a named live category only.
                    val order = if (kind == "live" && cat != null) user.channelOrder(source, cat.name) else emptyList()
                    PlaylistLoader.page(r, query, cat?.name, page, order)
                }
            }
            // Hidden rows are dropped after paging. A page can then hold fewer than PAGE_SIZE
            // rows, while total still counts them.
            Load.Ok(pg.copy(items = pg.items.filterNot { prefs.hides(kind, it) }))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err((e.message ?: "Unable to read the catalogue.").also { if (isExpiredMessage(it)) onExpired(it) })
        }
        // Set after the value, so the next run with the same key counts as a reload in place.
        loaded = listKey
    }

    // Changing category always goes back to page 0 and leaves move mode.
    fun select(i: Int) {
        selKey = cats.getOrNull(i)?.key()
        page = 0
        moving = null
    }
    // Holding a category puts it first in the user's category order.
    fun pin(c: Cat?) {
        // Virtual lists have a fixed place and are never pinned.
        if (c == null || c.id in VIRTUAL) return
        // The pinned name moves to the front and any earlier copy is removed. Pinning C in [A, B,
        // C] gives [C, A, B].
        user.setCategoryOrder(source, kind, listOf(c.name) + user.categoryOrder(source, kind).filter { it != c.name })
        // The selection follows the pinned category to its new place.
        selKey = c.key()
        notice = tr("Order saved")
        tick++
    }
    // Series rows have no URL and open their episodes. A series entry with a URL is an episode
    // from a saved list and plays.
    val open: (CatalogEntry) -> Unit = { e ->
        when {
            kind == "movie" -> onOpen(Screen.MovieDetail(e.channel()))
            kind == "series" && e.url.isBlank() -> onOpen(Screen.Episodes(e.series()))
            // Live channels, and episodes from Continue Watching / Last Watched.
            else -> onPlay(e.channel(), ResumeCtx(source, kind))
        }
    }
    // The favourite is saved under favUrl, so a series is kept as "series:<id>".
    val toggleFav: (CatalogEntry) -> Unit = { e ->
        val added = user.toggleFavorite(favKey, SavedItem(e.name, e.group, e.logo, favUrl(e), e.headers, e.mimeType))
        notice = if (added) tr("♥ %s added to Favorites", e.name) else tr("%s removed from Favorites", e.name)
        if (!added && cat?.id == VIRT_FAV) moving = null
        tick++
    }
    // Channels move inside a named live category, and every kind inside Favorites.
    val canMove = cat != null && (cat.id == VIRT_FAV || (kind == "live" && cat.id !in VIRTUAL))
    fun move(op: MoveOp) {
        val t = moving ?: return
        scope.launch {
            // moveFavorite gives the new index, or a negative one when nothing moved, which ends
            // the launch without a notice.
            val at = if (t.category == VIRT_FAV) {
                user.moveFavorite(favKey, favUrl(t.entry), op).takeIf { it >= 0 } ?: return@launch
            } else {
                CatalogStore.sortAz = prefs.sortAz
                // The category's URLs come back in the current saved order, so movedBy moves the
                // entry relative to what the user sees.
                val urls = PlaylistLoader.store.urls(init.ref ?: CatalogRef(source, kind), t.category, user.channelOrder(source, t.category))
                // movedBy gives null when the entry cannot move, for example UP from the top.
                val moved = urls.movedBy(t.entry.url, op) ?: return@launch
                val i = moved.indexOf(t.entry.url)
                // Only the first MAX_CHANNEL_ORDER places can be saved. A move whose result lands
                // at or past that index is refused and only shows the notice.
                if (i >= MAX_CHANNEL_ORDER) {
                    notice = tr("Limit reached for this category.")
                    return@launch
                }
                user.setChannelOrder(source, t.category, moved)
                i
            }
            notice = tr("Order saved")
            // The page follows the moved item.
            if (query.isBlank()) page = at / CatalogStore.PAGE_SIZE
            tick++
        }
    }

    Row(Modifier.fillMaxSize()) {
        Sidebar(
            Modifier.width(210.dp).fillMaxHeight()
                // A held key pins the selected category when it is let go; a held touch pins the row it selects.
                .onPreviewKeyEvent {
                    // Returns false, so the key still reaches the sidebar after the pin.
                    if (pinPending && it.type == KeyEventType.KeyUp) { pinPending = false; pin(cat) }
                    false
                }
                .holdToTop(HOLD_MS) { pinPending = true },
            cats,
            sel,
            init.ref != null,
        ) { i ->
            if (pinPending) { pinPending = false; pin(cats.getOrNull(i)) }
            select(i)
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"), tint = Color.White) }
                // A new query starts at page 0.
                SearchField(query, { query = it; page = 0 }, Modifier.weight(1f))
                Text(title, color = Mi.hot, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 12.dp))
            }
            // The move bar shows only while an item is picked for moving. Done clears the pick.
            moving?.let { t -> MoveBar(t.entry.name, ::move) { moving = null } }
            when (val s = result) {
                Load.Busy -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Mi.hot)
                }
                is Load.Err -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(tr(s.m), color = Mi.error, textAlign = TextAlign.Center)
                }
                is Load.Ok -> {
                    val data = s.v
                    // Same ceiling as savedPage, so at least one page shows even when empty.
                    val pages = ((data.total + CatalogStore.PAGE_SIZE - 1) / CatalogStore.PAGE_SIZE).coerceAtLeast(1)
                    // page can run past the end after rows are removed. visible is the clamped
                    // page that is drawn and numbered.
                    val visible = page.coerceIn(0, pages - 1)
                    if (data.items.isEmpty()) {
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                            Text(tr("Nothing here"), color = Mi.muted)
                        }
                    } else {
                        LazyVerticalGrid(
                            if (kind == "live") GridCells.Fixed(1) else GridCells.Adaptive(150.dp),
                            Modifier.weight(1f).fillMaxWidth(),
                            state = grid,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Keyed by entry id, so rows keep their state when a reload reorders
                            // them.
                            itemsIndexed(data.items, key = { _, e -> e.id }) { idx, e ->
                                val item = ItemState(
                                    e, favUrl(e) in favs, progress[e.url],
                                    moving?.entry?.let { favUrl(it) == favUrl(e) } == true, canMove,
                                )
                                // The move target records Favorites, or the category name whose
                                // channel order will change. Without a category, the name is "".
                                val onMove = { moving = MoveTarget(if (cat?.id == VIRT_FAV) VIRT_FAV else cat?.name ?: "", e) }
                                // Numbers run across pages: the first row on page 2 is
                                // 2×PAGE_SIZE+1.
                                if (kind == "live") ChannelRow(visible * CatalogStore.PAGE_SIZE + idx + 1, item, { open(e) }, { toggleFav(e) }, onMove)
                                else PosterCard(item, { open(e) }, { toggleFav(e) }, onMove)
                            }
                        }
                    }
                    val nav = ButtonDefaults.textButtonColors(contentColor = Mi.hot, disabledContentColor = Color(0x66C9A3AC))
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Both buttons step from visible, not page, so a page past the end moves
                        // back into range.
                        TextButton(onClick = { page = visible - 1 }, enabled = visible > 0, colors = nav) { Text(tr("‹  Previous")) }
                        Text("${visible + 1} / $pages", color = Mi.muted, fontSize = 12.sp)
                        TextButton(onClick = { page = visible + 1 }, enabled = visible + 1 < pages, colors = nav) { Text(tr("Next  ›")) }
                    }
                }
            }
            // Shown under the list until the timer above clears it.
            notice?.let {
                Text(
                    it, color = Color.White, fontSize = 13.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally).clip(RoundedCornerShape(16.dp))
                        .background(Mi.panelHi).padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * Everything one row or card needs to draw itself: the entry, whether it is a favourite, its watch
 * progress, whether it is being moved, and whether moving is allowed here.
 */
private class ItemState(val e: CatalogEntry, val fav: Boolean, val progress: Float?, val moving: Boolean, val canMove: Boolean)

/**
 * The four moves are applied at once through onMove. Done only leaves move mode.
 */
@Composable
private fun MoveBar(name: String, onMove: (MoveOp) -> Unit, onDone: () -> Unit) {
    val colors = ButtonDefaults.textButtonColors(contentColor = Mi.hot)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(10.dp)).background(Mi.panel).padding(6.dp)) {
        Text("${tr("Move")}: $name", color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { onMove(MoveOp.UP) }, colors = colors) { Text(tr("Move up")) }
            TextButton(onClick = { onMove(MoveOp.DOWN) }, colors = colors) { Text(tr("Move down")) }
            TextButton(onClick = { onMove(MoveOp.TOP) }, colors = colors) { Text(tr("To top")) }
            TextButton(onClick = { onMove(MoveOp.BOTTOM) }, colors = colors) { Text(tr("To bottom")) }
            TextButton(onClick = onDone, colors = colors) { Text(tr("Done")) }
        }
        Text(tr("Changes are saved automatically."), color = Mi.muted, fontSize = 11.sp)
    }
}

/**
 * The heart shows on every item. The move button shows only where canMove allows.
 */
@Composable
private fun ItemActions(item: ItemState, onFav: () -> Unit, onMove: () -> Unit) {
    IconButton(onClick = onFav, modifier = Modifier.size(36.dp)) {
        Icon(
            if (item.fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = tr(if (item.fav) "Remove from Favorites" else "Add to Favorites"),
            tint = if (item.fav) Mi.hot else Mi.muted,
        )
    }
    if (item.canMove) {
        IconButton(onClick = onMove, modifier = Modifier.size(36.dp)) {
            Icon(Icons.Filled.SwapVert, contentDescription = tr("Move"), tint = Mi.muted)
        }
    }
}

/**
 * The clickable part is an inner row, so the favourite and move buttons never start playback. An
 * amber border marks the row being moved.
 */
@Composable
private fun ChannelRow(number: Int, item: ItemState, onClick: () -> Unit, onFav: () -> Unit, onMove: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.5.dp).clip(shape)
            .background(Mi.panel).border(2.dp, if (item.moving) Mi.amber else Color.Transparent, shape)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).clip(shape).tvClickable(shape, onClick).padding(horizontal = 8.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(number.toString(), color = Mi.hot, fontSize = 12.sp, modifier = Modifier.width(34.dp))
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(item.e.logo).size(72).crossfade(false).build(),
                contentDescription = null,
                modifier = Modifier.size(34.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(10.dp))
            Text(item.e.name, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        ItemActions(item, onFav, onMove)
    }
}

/**
 * A poster at a 0.68 width-to-height ratio, the name in up to two lines, and the action buttons
 * below, outside the clickable area.
 */
@Composable
private fun PosterCard(item: ItemState, onClick: () -> Unit, onFav: () -> Unit, onMove: () -> Unit) {
    val shape = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(shape).background(Mi.panel)
            .border(2.dp, if (item.moving) Mi.amber else Color.Transparent, shape),
    ) {
        Column(Modifier.fillMaxWidth().clip(shape).tvClickable(shape, onClick).padding(6.dp)) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(cleanImageUrl(item.e.logo)).size(300, 440).crossfade(false).build(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.68f).clip(RoundedCornerShape(8.dp)).background(Mi.panelHi),
                contentScale = ContentScale.Crop,
            )
            // A bar appears only for a progress above 0. Lists other than Continue Watching have
            // none.
            item.progress?.takeIf { it > 0f }?.let { p ->
                LinearProgressIndicator(
                    progress = { p },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(2.dp),
                    color = Mi.crimson, trackColor = Mi.line,
                )
            }
            Text(
                item.e.name, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Row(Modifier.align(Alignment.End)) { ItemActions(item, onFav, onMove) }
    }
}
