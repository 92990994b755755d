/*
 * Builds the settings screen from AppPrefs values and lets the user change them through a grid of
 * tiles and the dialogs those tiles open. Tiles either change a preference at once or set the
 * `dialog` string, and the `when` after the grid shows the matching dialog. Each change bumps
 * `tick`, so the screen reads the preferences again on the next recomposition. Results of Clear
 * Cache and Test Account arrive as a title and text pair in `message`. While `showDownloader` is
 * true, the downloader takes the place of the whole screen.
 */
package com.example.myplayer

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

/** Subtitle colours by the index SubStyle.color keeps. */
internal val SUB_COLORS = listOf("White" to Color.White, "Yellow" to Color(0xFFFFEB3B), "Cyan" to Color.Cyan)
/** Subtitle sizes offered, in percent. */
private val SUB_SIZES = listOf(75, 100, 125, 150)

/**
 * The settings grid and the dialogs its tiles open (by the `dialog` state), the `message` dialog
 * of Clear Cache and Test Account, and the downloader. [playlist] is the current one.
 */
@Composable
fun SettingsScreen(playlist: PlaylistInfo?, onBack: () -> Unit, onChangePlaylist: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so one AppPrefs instance serves every recomposition of this screen.
    val prefs = remember { AppPrefs(ctx) }
    // Holds the key of the open dialog: "language", "pin-new", "pin-off", "hide-live",
    // "hide-movie", "hide-series" or "subs" are the keys handled below, and null means no dialog
    // is open.
    val dialog = remember { mutableStateOf<String?>(null) }
    // Written by the PIN callback below and shown inside PinDialog under the text field.
    val pinError = remember { mutableStateOf<String?>(null) }
    // Holds the title and body of the result dialog; null hides it.
    val message = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showDownloader = remember { mutableStateOf(false) }
    // A plain counter whose only job is to force a re-read of the preferences when it changes.
    val tick = remember { mutableIntStateOf(0) }

    // The early return also skips the BackHandler below, so this screen's onBack is not registered
    // while the downloader is shown; the downloader's own onBack brings the grid back.
    if (showDownloader.value) {
        DownloaderScreen(onBack = { showDownloader.value = false })
        return
    }
    BackHandler(onBack = onBack)

    // Read here so that every value below is read again after a change bumps the tick.
    tick.intValue
    // Turns the size of the hidden set for a kind into a subtitle: a count of 0 gives "None
    // hidden", and a count of 3 is passed to tr with the "%d hidden" pattern.
    fun hiddenText(kind: String) = prefs.hidden(kind).size.let { if (it == 0) tr("None hidden") else tr("%d hidden", it) }
    // These values are snapshots taken on this recomposition and stay unchanged until tick moves.
    val parental = prefs.parental
    val sortAz = prefs.sortAz
    val clock24 = prefs.clock24
    val external = prefs.externalPlayer
    val hLive = hiddenText("live")
    val hMovie = hiddenText("movie")
    val hSeries = hiddenText("series")

    Column(Modifier.fillMaxSize().background(Mi.bg).padding(horizontal = 20.dp, vertical = 12.dp)) {
        Box(Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(
                    painterResource(R.drawable.ic_arrow_left), contentDescription = tr("Back"),
                    tint = Color.White, modifier = Modifier.size(22.dp),
                )
            }
            Text(
                tr("Settings"), Modifier.align(Alignment.Center),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Adaptive fits as many columns of at least 180 dp as the width allows. For example, 600
        // dp with 12 dp spacing gives (600 + 12) / (180 + 12) = 3 columns.
        LazyVerticalGrid(
            GridCells.Adaptive(180.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each of these helpers returns a value that is then invoked with the grid item scope
            // as its argument.
            item { SettingsScreenPlaylistItem(playlist, onChangePlaylist)(this) }
            item { SettingsScreenLanguageItem(dialog)(this) }
            item { SettingsScreenParentalItem(parental, prefs, pinError, dialog, tick)(this) }
            item { SettingsScreenHideLiveItem(hLive, dialog)(this) }
            item { SettingsScreenHideMovieItem(hMovie, dialog)(this) }
            item { SettingsScreenHideSeriesItem(hSeries, dialog)(this) }
            // The sort tile receives prefs and tick, which lets it flip the setting and trigger a
            // refresh itself.
            item { sortAzItem(sortAz, prefs, tick) }
            item {
                // Flips clock24 straight in prefs and bumps tick so that clock24 above is read
                // again and the subtitle follows.
                SettingTile(
                    title = "Time Format", icon = Icons.Filled.Schedule,
                    subtitle = if (clock24) "24 hours" else "12 hours",
                    onClick = { prefs.clock24 = !prefs.clock24; tick.intValue++ },
                )
            }
            item { ExternalPlayerItem(external, prefs, tick)(this) }
            item { SubtitleSettingsItem(dialog)(this) }
            item { ClearCacheItem(scope, message)(this) }
            item { TestAccountItem(scope, playlist, message)(this) }
            item { SettingsScreenDownloaderItem(showDownloader)(this) }
        }
    }

    // Closing only clears the key; state kept inside a dialog goes away with it.
    val close = { dialog.value = null }
    // Binding the key to `d` lets the branches compare against the same value this composition
    // saw.
    when (val d = dialog.value) {
        "language" -> LanguageDialog(onClose = { close(); tick.intValue++ })
        "pin-new", "pin-off" -> PinDialog(d == "pin-new", pinError.value, onClose = close) { pin ->
            if (d == "pin-new") {
                // A new PIN is stored and parental control switched on in one step, then the
                // dialog closes.
                prefs.pin = pin; prefs.parental = true; close()
            } else if (pin == prefs.pin) {
                // Turning parental control off needs the stored PIN. A mismatch leaves the dialog
                // open with the error set.
                prefs.parental = false; close()
            } else pinError.value = tr("Wrong PIN")
            // Bumped in all three cases so the parental tile shows the new state.
            tick.intValue++
        }
        "hide-live", "hide-movie", "hide-series" ->
            HideDialog(playlist, d.removePrefix("hide-"), prefs, tick, onClose = close)
        "subs" -> SubtitleDialog(prefs, tick, onClose = close)
    }
    // Shown on top of any settings dialog. OK and an outside tap both clear it the same way.
    message.value?.let { (title, text) ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text(tr("OK"), color = Mi.hot) } },
            title = { Text(title, color = Color.White, fontWeight = FontWeight.SemiBold) },
            text = { Text(text, color = Color.White) },
            containerColor = Mi.panel,
        )
    }
}

/** Asks for 4 digits: a new PIN ([create]) or the PIN that turns parental control off. */
@Composable
private fun PinDialog(create: Boolean, error: String?, onClose: () -> Unit, onPin: (String) -> Unit) {
    // Remembered without a key, so the typed digits last only while this dialog stays in
    // composition.
    var pin by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(tr(if (create) "Create a 4-digit PIN" else "Enter PIN to disable"), color = Color.White, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column {
                OutlinedTextField(
                    value = pin,
                    onValueChange = { v -> pin = v.filter { it.isDigit() }.take(4) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // The error comes from the caller, which sets it after a wrong PIN.
                if (error != null) Text(error, color = Mi.error, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            }
        },
        confirmButton = { TextButton(onClick = { onPin(pin) }, enabled = pin.length == 4) { Text(tr("OK"), color = Mi.hot) } },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancel"), color = Mi.muted) } },
        containerColor = Mi.panel,
    )
}

/** The categories of [kind] in [playlist] with a tick on the hidden ones; Save stores the set. */
@Composable
private fun HideDialog(playlist: PlaylistInfo?, kind: String, prefs: AppPrefs, tick: MutableIntState, onClose: () -> Unit) {
    // Names hidden before stay hidden even when this playlist does not have them.
    val hidden = remember { mutableStateListOf(*prefs.hidden(kind).toTypedArray()) }
    // Starts as Busy and runs again whenever playlist or kind changes. Providers that support lazy
    // loading supply (id, name) category pairs, whose names are kept once each. Other playlists
    // are opened in full and their groups are read.
    val names by produceState<Load<List<String>>>(Load.Busy, playlist, kind) {
        value = try {
            // A null playlist throws here and ends up in the generic catch, which turns it into
            // the "Select a playlist first." error.
            requireNotNull(playlist) { tr("Select a playlist first.") }
            Load.Ok(
                if (PlaylistLoader.canLazy(playlist)) PlaylistLoader.categories(playlist, kind).map { it.second }.distinct()
                else PlaylistLoader.groups(PlaylistLoader.open(playlist, kind))
            )
        } catch (e: CancellationException) {
            // Rethrown so that leaving the dialog cancels the load instead of turning it into an
            // error message.
            throw e
        } catch (e: Exception) {
            // Any other failure shows one fixed message; the exception text is not displayed.
            Load.Err(if (playlist == null) tr("Select a playlist first.") else tr("Unable to load the categories."))
        }
    }
    // "Live" and "VOD" pass through untranslated, while the series label goes through tr.
    val label = when (kind) { "live" -> "Live"; "movie" -> "VOD"; else -> tr("Series") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Hide %s categories", label), color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            when (val n = names) {
                // The list is drawn only once loading has succeeded. Empty results show a notice
                // instead of an empty list.
                Load.Busy -> CircularProgressIndicator(color = Mi.hot)
                is Load.Err -> Text(n.m, color = Mi.error)
                is Load.Ok -> if (n.v.isEmpty()) Text(tr("Nothing here"), color = Mi.muted) else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // A tap toggles membership in the local `hidden` list, and the tick glyph
                    // follows from that membership.
                    items(n.v) { name ->
                        val on = name in hidden
                        Row(
                            Modifier.fillMaxWidth()
                                .tvClickable(RoundedCornerShape(8.dp)) { if (on) hidden.remove(name) else hidden.add(name) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(name, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                            Text(if (on) "☑" else "☐", color = if (on) Mi.hot else Mi.muted, fontSize = 18.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { prefs.setHidden(kind, hidden.toSet()); tick.intValue++; onClose() }) { Text(tr("Save"), color = Mi.hot) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancel"), color = Mi.muted) } },
        containerColor = Mi.panel,
    )
}

/** Size, colour and background of the subtitles, with a preview; Save stores them. */
@Composable
private fun SubtitleDialog(prefs: AppPrefs, tick: MutableIntState, onClose: () -> Unit) {
    // A working copy: the options below change only this copy, and Cancel discards it because
    // prefs is written only on Save.
    var style by remember { mutableStateOf(prefs.subStyle()) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Subtitle Settings"), color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // If the stored size is not one of SUB_SIZES, indexOf gives -1 and no size pill is
                // highlighted.
                OptionRow(tr("Size"), SUB_SIZES.map { "$it%" }, SUB_SIZES.indexOf(style.size)) { style = style.copy(size = SUB_SIZES[it]) }
                // The colour is kept as an index into SUB_COLORS, so the option index is stored
                // unchanged.
                OptionRow(tr("Color"), SUB_COLORS.map { tr(it.first) }, style.color) { style = style.copy(color = it) }
                // Index 0 is "On", so the background flag is true exactly when the first option is
                // picked.
                OptionRow(tr("Background"), listOf(tr("On"), tr("Off")), if (style.bg) 0 else 1) { style = style.copy(bg = it == 0) }
                // The preview box reproduces the chosen style on a grey panel, so changes show
                // before they are saved.
                Box(
                    Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF404040)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text size is 16 sp scaled by the percent in integer math: 125 gives 16 *
                    // 125 / 100 = 20 sp and 75 gives 12 sp. An out-of-range colour index falls
                    // back to white.
                    Text(
                        tr("Subtitle preview"),
                        Modifier.background(if (style.bg) Color.Black.copy(alpha = 0.6f) else Color.Transparent)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = SUB_COLORS.getOrElse(style.color) { SUB_COLORS[0] }.second,
                        fontSize = (16 * style.size / 100).sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { prefs.setSubStyle(style); tick.intValue++; onClose() }) { Text(tr("Save"), color = Mi.hot) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Cancel"), color = Mi.muted) } },
        containerColor = Mi.panel,
    )
}

/** A label and a row of options, the [selected] one highlighted. */
@Composable
private fun OptionRow(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Each option is a pill. Only the one whose index equals `selected` is filled, so -1 fills
    // none.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Mi.muted, fontSize = 14.sp, modifier = Modifier.width(96.dp))
        options.forEachIndexed { i, o ->
            val shape = RoundedCornerShape(50)
            Text(
                o,
                Modifier.padding(end = 6.dp).clip(shape)
                    .background(if (i == selected) Mi.hot else Mi.panelHi)
                    .tvClickable(shape) { onSelect(i) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                color = Color.White, fontSize = 13.sp,
            )
        }
    }
}
