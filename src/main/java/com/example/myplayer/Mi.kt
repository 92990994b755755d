package com.example.myplayer

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shared colour palette and gradients. */
object Mi {
    val Navy       = Color(0xFF0A0206)
    val Panel      = Color(0xFF1A0A10)
    val PanelHi    = Color(0xFF2B0F18)
    val Line       = Color(0xFF45202B)
    val Crimson    = Color(0xFFE5102B)
    val CrimsonDark = Color(0xFF8A0A1E)
    val Hot        = Color(0xFFFA0A36)
    val Flame      = Color(0xFFFF4B3A)
    val Amber      = Color(0xFFFC823D)
    val Muted      = Color(0xFFC9A3AC)
    val Error      = Color(0xFFFF8A96)

    val Bg     = Brush.verticalGradient(listOf(Color(0xFF2A0610), Color(0xFF12030A), Navy))
    val Accent = Brush.horizontalGradient(listOf(Hot, Flame, Amber))
    val Tile   = Brush.linearGradient(listOf(Color(0xFF3A0F1B), Color(0xFF1C0710)))
    val TileHot = Brush.linearGradient(listOf(Color(0xFFFF3B4E), Color(0xFF9B0F28)))
}
