/*
 * Wraps a call to composeLambda33 as a Function2 of Composer and Int. The nine captured values are
 * passed in declaration order, followed by the composer and the int it receives.
 */
package com.example.myplayer

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class VideoPlayerLambda33(
    private val icon: ImageVector,
    private val label: String,
    private val width: Float,
    private val height: Float,
    private val enabled: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val index: Int,
    private val count: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = composeLambda33(icon, label, width, height, enabled, modifier, onClick, index, count, p1, p2)
}
