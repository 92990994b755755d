package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// Detail page of a single movie: poster with rating, titles, play/resume button, plot and cast.
@Composable
fun MovieDetailScreen(
    movie: Channel,
    playlist: PlaylistInfo?,
    source: String,
    onBack: () -> Unit,
    onPlay: (Channel) -> Unit,
) {
    val ctx = LocalContext.current
    val user = remember { UserData(ctx) }
    val key = remember(movie.url) { ratingKey("movie", movie.url, "") }
    // Keyed on key so a different movie re-reads its stored rating; with no rating key the value
    // stays 0.
    var rating by remember(key) { mutableIntStateOf(if (key != null) user.rating(source, key) else 0) }
    val info by produceState<MediaInfo?>(null, movie.url) {
        // Stays null without a playlist or when no stream id can be taken from the url.
        value = if (playlist == null) null else Epg.streamId(movie.url)?.let { PlaylistLoader.info(playlist, "movie", it) }
    }
    // "Resume" shows only for a saved position above zero; the check runs once per movie url.
    val resuming = remember(movie.url) { (user.resumeItem(source, "movie", movie.url)?.position ?: 0L) > 0L }
    val playFocus = remember { FocusRequester() }
    // The short delay lets the button attach before focus is requested; runCatching absorbs the
    // exception requestFocus throws if it still isn't attached.
    LaunchedEffect(Unit) { delay(100); runCatching { playFocus.requestFocus() } }

    DetailFrame(onBack) {
        Row(modifier = Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Top) {
            // The shown rating updates right away, but it is stored only when a rating key exists.
            PosterColumn(movie.logo, rating, key != null, onRate = { rating = it; if (key != null) user.setRating(source, key, it) })
            Spacer(Modifier.width(22.dp))
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                Titles(movie.name, info)
                Spacer(Modifier.height(14.dp))
                PlayButton(tr(if (resuming) "Resume" else "Play"), playFocus) { onPlay(movie) }
                Spacer(Modifier.height(14.dp))
                Plot(info, 8)
                Spacer(Modifier.height(12.dp))
                CastRow("movie", info, movie.name)
            }
        }
    }
}

@Composable
private fun PlayButton(label: String, focus: FocusRequester, onClick: () -> Unit) {
    var f by remember { mutableStateOf(false) }
    // focusRequester and onFocusChanged sit before focusable so they target and observe this node;
    // background comes before padding so the colour fills the padded area.
    Row(
        modifier = Modifier
            .onFocusChanged { f = it.isFocused }
            .focusRequester(focus)
            .focusable()
            .clickable(onClick = onClick)
            .background(if (f) Accent else CardBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("▶", color = if (f) Color.Black else Color.White, fontSize = 16.sp)
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (f) Color.Black else Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

// ── Shared layout ──

val Backdrop = Color(0xFF06080F)
