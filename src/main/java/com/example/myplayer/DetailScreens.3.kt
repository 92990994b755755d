package com.example.myplayer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Titles(title: String, info: MediaInfo?) {
    Text(
        text = title,
        color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis, maxLines = 2,
    )
    // Blank parts are left out of the meta line
    val meta = buildList {
        info?.year?.takeIf { it.isNotBlank() }?.let { add(it) }
        info?.genre?.takeIf { it.isNotBlank() }?.let { add(it) }
        info?.duration?.takeIf { it.isNotBlank() }?.let { add(it) }
        // A rating of "0" counts as no rating and is skipped; any other value gets a star prefix.
        // The parts keep this order, so "2019", "Drama" and "7.5" join as "2019  •  Drama  •  ★
        // 7.5".
        info?.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { add("\u2605 $it") }
    }
    if (meta.isNotEmpty()) {
        Text(
            meta.joinToString("  \u2022  "),
            color = Mi.muted, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun Plot(info: MediaInfo?, maxLines: Int) {
    // Without info, neither plot nor director is shown.
    if (info == null) return
    Text(
        info.plot.ifBlank { tr("No description available.") },
        color = Color(0xFFF0D5DA), fontSize = 14.sp, lineHeight = 20.sp,
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
    if (info.director.isNotBlank()) {
        Text(
            tr("Director: %s", info.director),
            color = Mi.muted, fontSize = 12.sp,
            modifier = Modifier.padding(top = 8.dp),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

@Composable
private fun CastRow(kind: String, info: MediaInfo?, title: String) {
    // Only info and title restart the load, so a change of kind alone keeps the old list. The list
    // starts empty until the load finishes.
    val cast by produceState<List<CastMember>>(emptyList(), info, title) {
        value = if (info == null) emptyList() else Cast.load(kind, info, title)
    }
    // The whole section, header included, stays hidden while loading and when there is no cast.
    if (cast.isEmpty()) return
    Column {
        Text(tr("Cast"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(cast) { CastMemberItem(it) }
        }
    }
}
