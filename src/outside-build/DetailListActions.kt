// Kept out of the build: myEntry and ListActions (from DetailScreens.2.kt) need ListStore,
// ListEntry and WatchlistKind, which the project does not have.
package com.example.myplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** The user's personal [ListEntry] for an item, or null if it isn't saved. */
@Composable
private fun myEntry(
    entries: List<ListEntry>?,
    kind: WatchlistKind,
    title: String,
    year: String,
): ListEntry? {
    // Trimming and lowercasing lets a title like " Dune " match an entry whose titleKey is "dune",
    // while the year must match exactly.
    val norm = title.trim().lowercase()
    // Returns null both while entries is still null and when nothing matches; if several entries
    // match, the first wins. The remember keys mean a new list, kind, title or year recomputes the
    // lookup.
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
    // Remembered so one ListStore serves every recomposition instead of being rebuilt each frame.
    val lists = remember { ListStore(context) }
    // Starts as null until the flow emits, so the flags below stay false until the first load.
    val entries by lists.entriesFlow.collectAsState(initial = null)
    // Mutable locals so a tap updates instantly.
    var isWatched by remember { mutableStateOf(false) }
    var isWatching by remember { mutableStateOf(false) }
    var isToWatch by remember { mutableStateOf(false) }
    // Runs again on every emission of entries, overwriting the local flags with what the store
    // holds; a missing entry resets all three to false.
    LaunchedEffect(entries) {
        val e = lists.find(kind, title, year)
        isWatched = e?.watched ?: false
        isWatching = e?.watching ?: false
        isToWatch = e?.toWatch ?: false
    }
    // All three current flags are sent on every tap, not just the one toggled, so the saved entry
    // mirrors the whole on-screen state.
    val save: () -> Unit = {
        lists.toggle(kind, title, year, poster, watched = isWatched, watching = isWatching, toWatch = isToWatch, source = source)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Movies get a watched toggle; every other kind gets a watching toggle instead.
        if (kind == WatchlistKind.MOVIE) {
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
        // The to-watch toggle appears for every kind.
        TextButton(
            onClick = { isToWatch = !isToWatch; save() },
            colors = ButtonDefaults.textButtonColors(containerColor = if (isToWatch) Mi.warn else Mi.panel, contentColor = Mi.text),
            shape = RoundedCornerShape(8.dp),
        ) { Text(if (isToWatch) tr("On your to-watch list") else tr("Add to to-watch")) }
        // Extras render last, below the buttons, with the same 8dp spacing.
        extra?.invoke()
    }
}
