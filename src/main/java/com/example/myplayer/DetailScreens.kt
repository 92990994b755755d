package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex

/** Matches episode titles like "S1 E2 - Name": season, episode and the remaining name. */
private val EpisodeName = Regex("^S(\\d+)\\s*E(\\d+)\\s*-?\\s*(.*)$")

/** Key of a title in the local rating store: movies are keyed by their stream id,
 *  series by the series id. Returns null for a series without its id or an unknown kind,
 *  so such a title simply can't be rated. */
fun ratingKey(kind: String, url: String, seriesId: String): String? = when (kind) {
    "movie" -> Epg.streamId(url)?.let { "movie:$it" }
    "series" -> seriesId.takeIf { it.isNotBlank() }?.let { "series:$it" }
    else -> null
}

/**
 * A five-star rating row. Each star is a [tvClickable] focusable button, so on TV you move
 * left/right to a star and press Select — which sets the rating (tap the current one again to clear).
 */
@Composable
fun StarRating(value: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        for (s in 1..5) {
            // A value of 0 fills no star, and any value of 5 or more fills all five.
            val filled = s <= value
            // The same shape is used for the clip and for tvClickable, so the focus highlight
            // follows the circle.
            val shape = CircleShape
            // Pressing the star that equals the current value sends 0, which clears the rating.
            // Any other star sends its own number, 1 to 5.
            Icon(
                if (filled) Icons.Filled.Star else Icons.Filled.StarBorder,
                contentDescription = "$s",
                tint = if (filled) Gold else Mi.muted,
                modifier = Modifier.size(34.dp).clip(shape)
                    .tvClickable(shape) { onChange(if (value == s) 0 else s) }.padding(4.dp),
            )
        }
    }
}

/** A prominent "Play" action button that can be focused through [focus]. */
@Composable
private fun PlayButton(label: String, focus: FocusRequester, onClick: () -> Unit) {
    val shape = RoundedCornerShape(26.dp)
    // Modifier order matters here. clip comes before background, so the fill is rounded. padding
    // comes after tvClickable, so the padded area around the label is also clickable.
    Row(
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        modifier = Modifier.focusRequester(focus)
            .clip(shape).background(Mi.tileHot)
            .tvClickable(shape, onClick).padding(horizontal = 24.dp, vertical = 10.dp),
    ) {
        // There is no content description because the label text next to the icon already names
        // the action.
        Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(26.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

private val Gold = Color(0xFFFFC107)
