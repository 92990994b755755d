package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest

// Up to two upper-case initials from the words of a name.
private fun initials(name: String) = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1).uppercase() }

// One cast member: a circular avatar (initials, covered by the photo if there is one), the name and the character.
@Composable
private fun CastCard(member: CastMember) {
    val shape = RoundedCornerShape(10.dp)
    // The clip comes before tvClickable, so its drawing stays within the rounded shape.
    Column(
        modifier = Modifier
            .width(74.dp)
            .clip(shape)
            .tvClickable(shape) {}
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The clip comes before the background and border, so the fill and the cropped photo both
        // stay inside the circle.
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(CircleShape)
                .background(Mi.panelHi)
                .border(1.dp, Mi.line, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Drawn before the photo so the photo covers it; if the photo is absent or never
            // loads, the initials stay visible. Swapping the order would hide the photo.
            Text(initials(member.name), color = Mi.muted, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            member.photo?.let { url ->
                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(cleanImageUrl(url))
                        .size(120, 120)
                        .crossfade(false)
                        .build(),
                    contentDescription = member.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // Long names wrap to two lines, then end in an ellipsis.
        Text(
            member.name,
            modifier = Modifier.padding(top = 3.dp),
            color = Color.White,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // With no character, the row is left out entirely and the card is shorter.
        if (member.character.isNotBlank()) {
            Text(
                member.character,
                color = Mi.muted,
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
