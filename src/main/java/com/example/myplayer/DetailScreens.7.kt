package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Episode names like "S01 E02 - Title": season, episode number, title
private val EpisodeName = Regex("^S(\\d+)\\s*E(\\d+)\\s*-?\\s*(.*)$")

@Composable
private fun EpisodeRow(e: CatalogEntry, progress: Float?, onClick: () -> Unit) {
    // The vertical padding before clip spaces the rows apart. The padding after it insets the
    // content.
    val shape = RoundedCornerShape(8.dp)
    // No match leaves m null, so the number label is empty and the whole name is the title. "S01
    // E02 - Pilot" gives "E02" and "Pilot", with leading zeros kept.
    val m = EpisodeName.find(e.name)
    Column(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(shape)
            .background(Mi.panel)
            .tvClickable(shape, onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed width keeps titles aligned even when no number is shown.
            Text(m?.groupValues?.get(2)?.let { "E$it" } ?: "", Modifier.width(44.dp),
                color = Mi.hot, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // A name with nothing after the numbers, such as "S01 E02", falls back to the full
            // name.
            Text(m?.groupValues?.get(3)?.takeIf { it.isNotBlank() } ?: e.name, Modifier.weight(1f),
                color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Icon(Icons.Filled.PlayArrow, null, Modifier.size(22.dp), tint = Mi.hot)
        }
        // Null or zero progress shows no bar.
        if (progress != null && progress > 0f) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().padding(top = 5.dp).height(2.dp),
                color = Mi.crimson, trackColor = Mi.line
            )
        }
    }
}
