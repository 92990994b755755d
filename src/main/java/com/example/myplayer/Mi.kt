/*
 * Defines one shared palette of ARGB colours plus four gradient brushes built from them for
 * Compose drawing. The brushes reuse Navy, hot, Flame and amber, so those colours must stay
 * declared above them.
 */
package com.example.myplayer

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Shared colour palette and gradients. */
object Mi {
    val Navy       = Color(0xFF0A0206)
    val panel      = Color(0xFF1A0A10)
    val panelHi    = Color(0xFF2B0F18)
    val line       = Color(0xFF45202B)
    val crimson    = Color(0xFFE5102B)
    val CrimsonDark = Color(0xFF8A0A1E)
    val hot        = Color(0xFFFA0A36)
    val Flame      = Color(0xFFFF4B3A)
    val amber      = Color(0xFFFC823D)
    val muted      = Color(0xFFC9A3AC)
    val error      = Color(0xFFFF8A96)
    val warn       = Color(0xFFFFB74D)
    val text       = Color(0xFFFFFFFF)
    val text1      = Color(0xFFF3E4E8)
    /**
     * Same value as crimson.
     */
    val primary    = Color(0xFFE5102B)
    val onAccent   = Color(0xFF12030A)
    /**
     * Alpha 0x33 is 51 of 255, so this white is about 20% opaque.
     */
    val glass      = Color(0x33FFFFFF)

    val bg     = Brush.verticalGradient(listOf(Color(0xFF2A0610), Color(0xFF12030A), Navy))
    /**
     * Runs left to right from hot through Flame to amber.
     */
    val accent = Brush.horizontalGradient(listOf(hot, Flame, amber))
    val tile   = Brush.linearGradient(listOf(Color(0xFF3A0F1B), Color(0xFF1C0710)))
    val tileHot = Brush.linearGradient(listOf(Color(0xFFFF3B4E), Color(0xFF9B0F28)))
}
