/*
 * Renders one side pane of a playlist screen as a column of three parts: a header row, a grid of
 * the device's playlists, and a centred footer notice. Selection and removal are passed straight
 * through to the grid as callbacks. Editing and adding work differently: the pane writes into the
 * caller's MutableState holders, and the caller reads them back.
 */
package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The ColumnScope receiver is needed because the grid's Modifier.weight is a ColumnScope modifier.
 */
@Composable
fun ColumnScope.PlaylistsLeftPane(
    st: DeviceStatus, selectedId: Int?, onSelect: (Int) -> Unit,
    onRemove: (Int) -> Unit, addingState: MutableState<Boolean>,
    canBack: Boolean, onBack: () -> Unit, onReload: () -> Unit, editingState: MutableState<PlaylistInfo?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The back button is drawn only when canBack is true, so otherwise the logo sits at the
        // row's left edge.
        if (canBack) IconButton(onClick = onBack) { Text("←", color = Color.White, fontSize = 18.sp) }
        Logo(52.dp)
        Spacer(Modifier.width(14.dp))
        // The 2dp-wide, 36dp-tall white box, with 14dp of space on each side, serves as a vertical
        // divider between logo and title.
        Box(Modifier.width(2.dp).height(36.dp).background(Color.White))
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the title take all leftover row width, which pushes the reload button to
        // the far right.
        Text(tr("Playlists"), color = Color.White, fontSize = 26.sp, modifier = Modifier.weight(1f))
        IconButton(onClick = onReload) { Text("↻", color = Color.White, fontSize = 18.sp) }
    }
    // Edit stores the chosen playlist in editingState and add sets addingState to true; this pane
    // never resets either. weight(1f) gives the grid whatever height the header and footer leave.
    PlaylistGrid(
        st.playlists, selectedId, onSelect, onRemove, { pl -> editingState.value = pl }, { addingState.value = true },
        Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)
    )
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The first line is bold white at 15sp; the second is muted at 12sp.
        Text(tr("MiPlayer Pro doesn’t sell playlists or subscriptions."), color = Color.White, fontSize = 15.sp,
             fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(tr("MiPlayer Pro is a general media player and doesn’t include any content or playlists."),
             color = Mi.muted, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
