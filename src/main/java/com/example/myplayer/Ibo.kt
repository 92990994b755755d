/*
 * Defines the app's palette as one singleton object of solid Color values and gradient Brush
 * values, each created once and then shared by every reader.
 */
package com.example.myplayer

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Bảng màu của giao diện. */
object Ibo {
    /**
     * The three colors run from top to bottom and are spread evenly over the gradient.
     */
    val bg = Brush.verticalGradient(listOf(Color(0xFF0C2070), Color(0xFF0A1553), Color(0xFF150C58)))
    val heading = Color(0xFFE6F27A)
    val body = Color(0xFFE8E6FF)
    val pill = Brush.horizontalGradient(listOf(Color(0xFF8E8CF3), Color(0xFF7A78E8)))
    val Blue = Color(0xFF2FA4F0)
    val Track = Color(0xFFEDEDED)
    val Olive = Color(0xFFD7DD4A)
    val DialogBg = Brush.verticalGradient(listOf(Color(0xFF39608F), Color(0xFF7C7A66), Color(0xFFE2A230)))
    val Key = Color(0xFF3F4858)
    val Focus = Color(0xFFFFD84A)
}
