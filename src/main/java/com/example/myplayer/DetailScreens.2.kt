package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
private fun DetailFrame(onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // System back and the arrow icon run the same callback.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Mi.bg)
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ArrowBack, tr("Back"), tint = Mi.text, modifier = Modifier.size(28.dp))
        }
        content()
    }
}

/** Poster with a 5-star rating line under it, shown only when [canRate]. */
@Composable
private fun PosterColumn(poster: String, rating: Int, canRate: Boolean, onRate: (Int) -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = Modifier.width(190.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.68f)
                .clip(shape)
                .background(Mi.panel)
                .border(1.dp, Mi.line, shape),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(cleanImageUrl(poster))
                    .size(380, 560)
                    .crossfade(false)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (canRate) {
            Spacer(Modifier.height(10.dp))
            StarRating(value = rating, onChange = onRate)
            // A rating of 0 means the item is unrated.
            Text(
                if (rating > 0) "${tr("Your rating")}: $rating/5" else tr("Tap a star to rate"),
                color = Mi.muted, fontSize = 11.sp, maxLines = 1,
            )
        }
    }
}

/** The user's personal [ListEntry] for an item, or null if it isn't saved. */
@Composable
private fun myEntry(
    entries: List<ListEntry>?,
    kind: WatchlistKind,
    title: String,
    year: String,
): ListEntry? {
    val norm = title.trim().lowercase()
    // Keyed on the normalized title, so " Dune " and "dune" share one lookup; the year must match
    // exactly. Null entries (not loaded yet) give null.
    return remember(entries, kind, norm, year) { entries?.firstOrNull { it.titleKey == norm && it.year == year } }
}

/** Shared watch-state buttons (watched + the right in-progress flag for [kind]) + optional extras. */
@Composable
private fun ListActions(
    kind: WatchlistKind,
    title: String,
    year: String,
    poster: String,
    source: String,
    extra: (@Composable () -> Unit)? = null,
) {
    val context = LocalContext.current
    // Remembered so one ListStore is kept across recompositions.
    val lists = remember { ListStore(context) }
    val entries by lists.entriesFlow.collectAsState(initial = null)
    // Mutable locals so a tap updates instantly.
    var isWatched by remember { mutableStateOf(false) }
    var isWatching by remember { mutableStateOf(false) }
    var isToWatch by remember { mutableStateOf(false) }
    // Runs on every emission of the entries flow, including the initial null, and overwrites the
    // local flags with what the store holds.
    LaunchedEffect(entries) {
        val e = lists.find(kind, title, year)
        isWatched = e?.watched ?: false
        isWatching = e?.watching ?: false
        isToWatch = e?.toWatch ?: false
    }
    // Always writes all three flags, not just the one tapped, so each tap stores the full current
    // state for the item.
    val save: () -> Unit = {
        lists.toggle(kind, title, year, poster, watched = isWatched, watching = isWatching, toWatch = isToWatch, source = source)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Movies get the watched toggle, other kinds the watching toggle. The flag without a
        // button is still saved as last loaded.
        if (kind == WatchlistKind.MOVIE) {
            // The flag is flipped before save(), so save() stores the new value.
            TextButton(
                onClick = { isWatched = !isWatched; save() },
                colors = ButtonDefaults.textButtonColors(containerColor = if (isWatched) Mi.accent else Mi.panel, contentColor = Mi.text),
                shape = RoundedCornerShape(8.dp),
            ) { Text(if (isWatched) tr("Watched") else tr("Mark watched")) }
        } else {
            TextButton(
                onClick = { isWatching = !isWatching; save() },
                colors = ButtonDefaults.textButtonColors(containerColor = if (isWatching) Mi.accent else Mi.panel, contentColor = Mi.text),
                shape = RoundedCornerShape(8.dp),
            ) { Text(if (isWatching) tr("Currently watching") else tr("I'm watching this")) }
        }
        TextButton(
            onClick = { isToWatch = !isToWatch; save() },
            colors = ButtonDefaults.textButtonColors(containerColor = if (isToWatch) Mi.warn else Mi.panel, contentColor = Mi.text),
            shape = RoundedCornerShape(8.dp),
        ) { Text(if (isToWatch) tr("On your to-watch list") else tr("Add to to-watch")) }
        extra?.invoke()
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    // A blank value draws no row, so empty fields take no space.
    if (value.isBlank()) return
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // Labels get a fixed 90dp width so values line up across rows.
        Text(tr(label), color = Mi.muted, fontSize = 14.sp, modifier = Modifier.width(90.dp))
        Text(value, color = Mi.accent, fontSize = 14.sp)
    }
}
