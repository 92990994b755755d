/*
 * Reusable Compose pieces for a remote-driven screen: selectable tiles, rows and cards, small
 * status widgets, and a QR code drawn from a ZXing bit matrix. Most pieces build one
 * RoundedCornerShape and pass it both to clip and to tvClickable, clipping first so the background
 * and the click area follow the same rounded outline. Selection and focus come in as parameters
 * and changes go out through callbacks, so the caller owns what is selected. Only the clock keeps
 * state of its own, and the QR code caches its matrix per text.
 */
package com.example.myplayer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay

/** One settings grid tile: icon, title, and the value (or the translated subtitle) under it. */
@Composable
fun SettingTile(
    title: String,
    icon: ImageVector,
    value: String? = null,
    subtitle: String? = null,
    onClick: () -> Unit,
) {
    // The same shape goes to clip and to tvClickable, so the tinted tile and its click area share
    // the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.fillMaxWidth().height(120.dp).clip(shape).background(Mi.tile)
            .tvClickable(shape, onClick).padding(10.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative (no content description); the title below carries the meaning.
        Icon(icon, contentDescription = null, tint = Mi.hot, modifier = Modifier.size(32.dp))
        Spacer(Modifier.height(6.dp))
        Text(
            tr(title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
        )
        // A value wins over a subtitle and is shown as given, while only the subtitle goes through
        // tr. For example, value "English" with subtitle "Language" shows "English". If both are
        // null, the second line is left out and the column stays centred.
        val under = value ?: subtitle?.let { tr(it) }
        if (under != null) {
            Text(
                under, color = Mi.muted, fontSize = 12.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            )
        }
    }
}

/** Category list; with [hasAll] an "All" row first, which selects -1. */
@Composable
fun Sidebar(modifier: Modifier, cats: List<Cat>, sel: Int, hasAll: Boolean, onSelect: (Int) -> Unit) {
    // The shape given to background rounds the panel's corners, and the padding after it keeps the
    // rows inside that panel.
    LazyColumn(modifier.background(Mi.panel, RoundedCornerShape(10.dp)).padding(6.dp)) {
        if (hasAll) {
            // The "All" row reports -1, so category indexes stay 0-based whether or not it is
            // shown. With cats [News, Kids], All gives -1, News 0 and Kids 1, and sel == -1 lights
            // the All row.
            item(key = "all") { SidebarRow(tr("All"), sel == -1) { onSelect(-1) } }
        }
        // The index i counts positions in cats, not rows on screen, so with hasAll each row sits
        // one place below its index.
        itemsIndexed(cats) { i, c -> SidebarRow(c.name, sel == i) { onSelect(i) } }
    }
}

@Composable
private fun SidebarRow(name: String, selected: Boolean, onClick: () -> Unit) {
    // The vertical padding comes before clip and background, so the gap between rows stays
    // unhighlighted. The inner padding comes last, so it pads the text inside the highlight.
    val shape = RoundedCornerShape(8.dp)
    Text(
        name,
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(shape)
            .background(if (selected) Mi.hot.copy(alpha = 0.35f) else Color.Transparent)
            .tvClickable(shape, onClick).padding(horizontal = 10.dp, vertical = 8.dp),
        color = if (selected) Color.White else Mi.muted, fontSize = 14.sp,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** The current time, updated at every minute change. */
@Composable
fun ClockText(h24: Boolean) {
    // Holding the time in state makes each write in the loop below recompose the Text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once when the clock enters composition and is cancelled when
    // it leaves, which is what ends the while (true).
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // This sleeps until the next whole minute of the epoch clock. If now % 60 000 is 45
            // 000, it waits 15 000 ms; exactly on a boundary, it waits a full 60 s.
            delay(60_000L - now % 60_000L)
        }
    }
    Text(formatClock(now, h24), color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(horizontal = 8.dp))
}

/** Logo, spinner and "Loading…", centred in the space given. */
@Composable
fun BrandedLoading() {
    // fillMaxSize makes the centring below apply to all the space the caller gives.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(96.dp)
        Spacer(Modifier.height(16.dp))
        CircularProgressIndicator(color = Mi.hot)
        Spacer(Modifier.height(12.dp))
        Text(tr("Loading…"), color = Mi.muted, fontSize = 14.sp)
    }
}

/** A focusable pill: white when focused, red when selected. */
@Composable
fun Chip(label: String, selected: Boolean, focused: Boolean, onFocus: (Boolean) -> Unit, onClick: () -> Unit) {
    // An Int passed to RoundedCornerShape is a percentage, so 50 rounds both ends fully into a
    // pill.
    val shape = RoundedCornerShape(50)
    // Focus beats selection. Focused and selected shows a white fill with Mi.onAccent text, and
    // the border is dropped in either state. The caller must feed onFocus back into focused, since
    // the chip keeps no focus state.
    Text(
        label,
        Modifier.clip(shape)
            .background(if (focused) Color.White else if (selected) Mi.hot else Mi.panel)
            .border(1.dp, if (selected || focused) Color.Transparent else Mi.line, shape)
            .onFocusChanged { onFocus(it.isFocused) }
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (focused) Mi.onAccent else if (selected) Color.White else Mi.muted,
        fontSize = 13.sp, maxLines = 1,
    )
}

/** The app logo at [size]. */
@Composable
fun Logo(size: Dp) {
    Image(painterResource(R.drawable.app_logo), contentDescription = null, modifier = Modifier.size(size))
}

/**
 * Playlist cards (name, type, "Selected"), Edit/Delete on the ones kept on this device
 * (negative ids) and an "Add Playlist" card.
 */
@Composable
fun PlaylistGrid(
    playlists: List<PlaylistInfo>,
    selectedId: Int?,
    onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onEdit: (PlaylistInfo) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier,
) {
    // One shape serves every card and the add card, for clipping, click area and border alike.
    val shape = RoundedCornerShape(12.dp)
    // Adaptive columns are each at least 220 dp wide. For a grid 960 dp wide, 4 columns need 4 ×
    // 220 + 3 × 10 = 910 dp, which fits, while 5 would need 1140 dp.
    LazyVerticalGrid(
        GridCells.Adaptive(220.dp), modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An empty list shows a full-width message row. The add card still follows it, so the user
        // can always add a playlist.
        if (playlists.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    tr("No playlist. Tap Add Playlist."), color = Mi.muted, fontSize = 15.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp),
                )
            }
        }
        // Cards are keyed by id, so ids must be unique in the list. The String key "add" cannot
        // clash with these Int keys.
        items(playlists, key = { it.id }) { pl ->
            val selected = pl.id == selectedId
            // The fixed height keeps cards in line, and the weighted Spacer pushes the buttons to
            // the bottom edge.
            Column(
                Modifier.fillMaxWidth().height(140.dp).clip(shape)
                    .background(if (selected) Mi.tileHot else Mi.tile)
                    .tvClickable(shape) { onSelect(pl.id) }.padding(12.dp),
            ) {
                Text(
                    pl.name, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(pl.type.uppercase(), color = Mi.muted, fontSize = 12.sp)
                // Only the card whose id equals selectedId is marked; a null selectedId marks
                // none.
                if (selected) Text(tr("Selected"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // Only negative ids get Edit and Delete. A card with id -3 shows them, and one
                // with id 7 does not.
                if (pl.id < 0) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CardButton(tr("Edit")) { onEdit(pl) }
                        CardButton(tr("Delete")) { onRemove(pl.id) }
                    }
                }
            }
        }
        item(key = "add") {
            Column(
                Modifier.fillMaxWidth().height(140.dp).clip(shape).background(Mi.panel)
                    .border(1.dp, Mi.line, shape).tvClickable(shape, onAdd).padding(12.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Filled.Add, contentDescription = null, tint = Mi.hot, modifier = Modifier.size(32.dp))
                Text(tr("Add Playlist"), color = Color.White, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun CardButton(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(6.dp)
    Box(
        Modifier.clip(shape).background(Mi.panelHi).tvClickable(shape, onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) { Text(label, color = Color.White, fontSize = 12.sp) }
}

/** The QR code of [text]: dark modules on white, as large as the modifier allows. */
@Composable
fun QrCode(text: String, modifier: Modifier) {
    // Keyed on text, the matrix is encoded once per text instead of on every recomposition. A 0 ×
    // 0 size sets no minimum, so the matrix comes back at its natural size. ZXing's encode throws
    // on empty text.
    val matrix = remember(text) { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier) {
        // The white fill covers the whole canvas, including the margins left by centring, before
        // the dark modules are drawn over it.
        drawRect(Color.White)
        val n = maxOf(matrix.width, matrix.height)
        // Whole pixels per module, so neighbouring modules meet without seams.
        val cell = kotlin.math.floor(minOf(size.width, size.height) / n).coerceAtLeast(1f)
        // This centres the code. On a 300 × 200 canvas with 29 modules, cell = floor(200 / 29) =
        // 6, so the code is 174 px wide, left = (300 − 174) / 2 = 63 and top = (200 − 174) / 2 =
        // 13.
        val left = (size.width - cell * matrix.width) / 2
        val top = (size.height - cell * matrix.height) / 2
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                // A true bit is a dark module; false bits keep the white background.
                if (matrix.get(x, y)) {
                    drawRect(Color.Black, Offset(left + x * cell, top + y * cell), Size(cell, cell))
                }
            }
        }
    }
}
