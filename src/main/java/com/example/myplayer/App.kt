/*
 * Verifies the device licence against the site and then hosts every screen behind that check. App
 * holds a Boot state: it asks Api.device, saves a good answer with DeviceCache, and falls back to
 * the cached status when the call fails. An active status opens Portal, which keeps a stack of
 * Screen routes, the chosen playlist and an optional player drawn over everything. Each recheck
 * bumps App's attempt counter, and the Loading state it sets drops Portal from composition, so
 * Portal's remembered stack and selection start fresh afterwards.
 */
package com.example.myplayer

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The whole program: the licence check at start, then the screens behind it. */
@Composable
fun App() {
    val ctx = LocalContext.current
    // Loading until the first licence call ends. After that it is Ok or Err.
    var boot by remember { mutableStateOf<Boot>(Boot.Loading) }
    var offline by remember { mutableStateOf(false) }
    // Each change asks the licence site again (Retry, "check again", Reload Portal).
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so it runs once each time App enters composition. detectByIp starts in a
    // child coroutine only after load returns.
    LaunchedEffect(Unit) {
        I18n.load(ctx)
        launch { I18n.detectByIp(ctx) }
    }
    // Keyed on attempt, so each increment cancels any check still running and starts a new one.
    LaunchedEffect(attempt) {
        // Reset first so a recheck shows the spinner again. This is also what removes Portal
        // during the recheck.
        boot = Boot.Loading
        boot = try {
            val st = Api.device(DeviceId.get(ctx))
            // Each success refreshes the cache, so the offline fallback always holds the last
            // verified status.
            DeviceCache.save(ctx, st)
            offline = false
            Boot.Ok(st)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Site unreachable: the status verified within the last 72 h, else the error.
            val cached = DeviceCache.load(ctx)
            // offline is true only when a cached status stands in for the site's answer. An error
            // with no cache leaves it false.
            offline = cached != null
            cached?.let { Boot.Ok(it) } ?: Boot.Err(e.message ?: tr("Network error"))
        }
    }
    // Each state fills the whole screen, so only one of spinner, error, expiry notice or Portal is
    // ever shown.
    when (val b = boot) {
        Boot.Loading -> Box(Modifier.fillMaxSize().background(Mi.bg)) { BrandedLoading() }
        is Boot.Err -> Column(
            Modifier.fillMaxSize().background(Mi.bg).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(b.msg, color = Mi.error, fontSize = 16.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(14.dp))
            HomeTile(tr("Retry"), Icons.Filled.Refresh, Modifier.width(160.dp)) { attempt++ }
        }
        is Boot.Ok -> if (!b.st.active) {
            // OK finishes the activity when the context is one; otherwise it does nothing.
            ExpiredScreen(b.st, onOk = { (ctx as? Activity)?.finish() }, onCheckAgain = { attempt++ })
        } else {
            Portal(b.st, offline, onRecheck = { attempt++ })
        }
    }
}

/**
 * The program behind the licence check: the route stack of [Screen], the current playlist and
 * back handling. [st] is a verified status; the playlists kept on this device join its own.
 */
@Composable
fun Portal(st: DeviceStatus, offline: Boolean = false, onRecheck: () -> Unit = {}) {
    // The coroutine scope is tied to Portal, so cache-clearing launches end if Portal leaves
    // composition.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Bumped after each add / edit / delete, so the local playlists are read again.
    var localRev by remember { mutableIntStateOf(0) }
    // The site's playlists come first, then the local ones from LocalPlaylists. The list is
    // rebuilt only when st or localRev changes.
    val playlists = remember(st, localRev) { st.playlists + LocalPlaylists(ctx).all() }
    var currentId by remember { mutableStateOf<Int?>(null) }
    // A null or stale currentId falls back to the first playlist. With no playlists at all,
    // playlist is null.
    val playlist = playlists.firstOrNull { it.id == currentId } ?: playlists.firstOrNull()
    // With no playlist at all the program opens on Playlists (back still leads Home).
    val stack = remember { mutableStateListOf<Screen>(Screen.Home).apply { if (playlists.isEmpty()) add(Screen.Playlists) } }
    // The message shown by PlaylistExpired, set just before that screen is pushed.
    var expired by remember { mutableStateOf("") }
    // What plays over the screens; movies and episodes start at their saved point.
    var playing by remember { mutableStateOf<Playing?>(null) }
    // Live never resumes. For a movie or series, the saved point is looked up by source, kind and
    // channel URL, and 0 is used when none is saved. For example, a movie saved at 90 000 starts
    // at 90 000, and a live channel always starts at 0.
    val play: (Channel, ResumeCtx?) -> Unit = { ch, r ->
        val saved = r?.takeIf { it.kind != "live" }?.let { UserData(ctx).resumeItem(it.source, it.kind, ch.url)?.position }
        playing = Playing(ch, r, saved ?: 0L)
    }
    // Empty when no playlist is chosen. Detail screens still receive it.
    val source = playlist?.let { CatalogStore.source(it) }.orEmpty()
    // Null without a playlist. EPG and Catch-up plays then pass no resume context.
    val liveCtx = playlist?.let { ResumeCtx(source, "live") }
    val open: (Screen) -> Unit = { stack.add(it) }
    // A playlist whose account has expired: its screen, over the one whose load failed.
    val expire: (String) -> Unit = { expired = it; open(Screen.PlaylistExpired) }
    // Home at the bottom of the stack is never popped.
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // Back pops the route stack; on Home nothing handles it, so the activity leaves.
    BackHandler(enabled = stack.size > 1, onBack = back)

    Box(Modifier.fillMaxSize()) {
        // Only the top route is drawn. Screens below it keep no composition state.
        when (val screen = stack.last()) {
            Screen.Epg -> EpgScreen(playlist, onBack = back, onPlay = { play(it, liveCtx) },
                onExpired = expire)
            // The screen gets the status with the merged playlist list. Picking one sets currentId
            // and pops back to where Playlists was opened from.
            Screen.Playlists -> PlaylistsScreen(
                st.copy(playlists = playlists), playlist?.id, { currentId = it; back() }, { localRev++ },
                canBack = stack.size > 1, onBack = back, onReload = onRecheck,
            )
            // A save only re-reads local playlists. The form leaves only through onClose.
            Screen.AddPlaylist -> PlaylistForm(null, onSaved = { localRev++ }, onClose = back)
            Screen.Account -> AccountScreen(st, offline, onBack = back)
            Screen.PlaylistExpired -> {
                // OK and back also leave the screen whose load failed, so it does not fail again at once.
                val leave = { repeat(2) { back() } }
                BackHandler(onBack = leave)
                // Reload clears the loader cache, ignoring any failure, then pops once so the
                // screen whose load failed loads again from scratch.
                PlaylistExpiredScreen(expired, onOk = leave, onReload = {
                    scope.launch { runCatching { PlaylistLoader.clearCache() }; back() }
                })
            }
            // Catch-up plays as live: no saved position is looked up.
            Screen.Catchup -> CatchupScreen(playlist, onBack = back, onPlay = { play(it, liveCtx) })
            Screen.Live -> BrowseScreen("live", playlist, back, play, open,
                onExpired = expire)
            Screen.Movies -> BrowseScreen("movie", playlist, back, play, open,
                onExpired = expire)
            Screen.Series -> BrowseScreen("series", playlist, back, play, open,
                onExpired = expire)
            is Screen.MovieDetail ->
                MovieDetailScreen(screen.movie, playlist, source, back) { play(it, ResumeCtx(source, "movie")) }
            is Screen.Episodes ->
                SeriesDetailScreen(screen.series, playlist, source, back) { play(it, ResumeCtx(source, "series")) }
            Screen.Settings -> SettingsScreen(playlist, onBack = back, onChangePlaylist = { open(Screen.Playlists) })
            else -> HomeScreen(
                playlist,
                tiles = listOf(
                    Triple("Live TV", AppIcons.LiveTv) { open(Screen.Live) },
                    Triple("Movies", AppIcons.Movie) { open(Screen.Movies) },
                    Triple("Series", AppIcons.VideoLibrary) { open(Screen.Series) },
                    Triple("Catch-up", Icons.Filled.History) { open(Screen.Catchup) },
                    Triple("EPG", Icons.Filled.DateRange) { open(Screen.Epg) },
                    Triple("Change Playlist", AppIcons.SwapHoriz) { open(Screen.Playlists) },
                    Triple("Settings", Icons.Filled.Settings) { open(Screen.Settings) },
                    Triple("Account", Icons.Filled.AccountCircle) { open(Screen.Account) },
                    Triple("Reload Portal", Icons.Filled.Refresh) {
                        // The loader cache is cleared first, so the recheck in App and the Portal
                        // it rebuilds read playlists anew.
                        scope.launch { runCatching { PlaylistLoader.clearCache() }; onRecheck() }
                    },
                    Triple("EXIT", AppIcons.PowerSettingsNew) { (ctx as? Activity)?.finish() },
                ),
            )
        }
        // The player covers the screens; Back leaves it for the screen underneath.
        playing?.let { p ->
            VideoPlayer(p.channel, p.position, { pos -> playing = playing?.copy(position = pos) }, p.resume, onDone = { playing = null })
        }
    }
}

/**
 * Header with the playlist name and the language button, then the tiles in a grid. Each tile's
 * label is translated as it is drawn.
 */
@Composable
private fun HomeScreen(playlist: PlaylistInfo?, tiles: List<Triple<String, ImageVector, () -> Unit>>) {
    Column(Modifier.fillMaxSize().background(Mi.bg).padding(horizontal = 24.dp, vertical = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Logo(40.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                playlist?.name ?: tr("No playlist"),
                Modifier.weight(1f), color = Color.White, fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            LanguageButton()
        }
        Spacer(Modifier.height(18.dp))
        // Adaptive fits as many columns of at least 150 dp as the width allows. For example, 700
        // dp gives 4 columns (4×150 + 3×12 = 636), since 5 would need 798.
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(tiles) { (label, icon, onClick) -> HomeTile(tr(label), icon, onClick = onClick) }
        }
    }
}

/**
 * A fixed 110 dp tile with the icon over the label. The clip comes before the background and the
 * click, so the rounded shape bounds both.
 */
@Composable
private fun HomeTile(label: String, icon: ImageVector, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier.height(110.dp).clip(shape).background(Mi.tile).tvClickable(shape, onClick).padding(12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = Mi.hot, modifier = Modifier.size(34.dp))
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
