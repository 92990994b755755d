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
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Refresh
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
    var boot by remember { mutableStateOf<Boot>(Boot.Loading) }
    var offline by remember { mutableStateOf(false) }
    // Each change asks the licence site again (Retry, "check again", Reload Portal).
    var attempt by remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) {
        I18n.load(ctx)
        launch { I18n.detectByIp(ctx) }
    }
    LaunchedEffect(attempt) {
        boot = Boot.Loading
        boot = try {
            val st = Api.device(DeviceId.get(ctx))
            DeviceCache.save(ctx, st)
            offline = false
            Boot.Ok(st)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Site unreachable: the status verified within the last 72 h, else the error.
            val cached = DeviceCache.load(ctx)
            offline = cached != null
            cached?.let { Boot.Ok(it) } ?: Boot.Err(e.message ?: tr("Network error"))
        }
    }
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
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val playlists = remember(st) { st.playlists + LocalPlaylists(ctx).all() }
    var currentId by remember { mutableStateOf<Int?>(null) }
    val playlist = playlists.firstOrNull { it.id == currentId } ?: playlists.firstOrNull()
    val stack = remember { mutableStateListOf<Screen>(Screen.Home) }
    var playing by remember { mutableStateOf<Channel?>(null) }
    val open: (Screen) -> Unit = { stack.add(it) }
    val back: () -> Unit = { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    // Back pops the route stack; on Home nothing handles it, so the activity leaves.
    BackHandler(enabled = stack.size > 1, onBack = back)

    when (stack.last()) {
        Screen.Epg -> EpgScreen(playlist, onBack = back, onPlay = { playing = it })
        Screen.Catchup -> CatchupScreen(playlist, onBack = back, onPlay = { playing = it })
        else -> HomeScreen(
            playlist,
            tiles = listOf(
                Triple("Catch-up", Icons.Filled.History) { open(Screen.Catchup) },
                Triple("EPG", Icons.Filled.DateRange) { open(Screen.Epg) },
                Triple("Reload Portal", Icons.Filled.Refresh) {
                    scope.launch { runCatching { PlaylistLoader.clearCache() }; onRecheck() }
                },
                Triple("EXIT", AppIcons.PowerSettingsNew) { (ctx as? Activity)?.finish() },
            ),
        )
    }
}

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
        LazyVerticalGrid(
            GridCells.Adaptive(150.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            items(tiles) { (label, icon, onClick) -> HomeTile(tr(label), icon, onClick = onClick) }
        }
    }
}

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
