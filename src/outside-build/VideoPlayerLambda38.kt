/*
 * Wraps a call to composeLambda38 as a Function2 of Composer and Int. It forwards the player, the
 * channel, the track list, the callbacks and three ints in declaration order, then the composer
 * and the int.
 */
package com.example.myplayer

import androidx.compose.runtime.Composer
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

internal class VideoPlayerLambda38(
    private val player: ExoPlayer,
    private val channel: Channel?,
    private val tracks: List<*>,
    private val style: SubStyle?,
    private val onSelect: (Int?) -> Unit,
    private val onReset: () -> Unit,
    private val onPick: (File?) -> Unit,
    private val index: Int,
    private val count: Int,
    private val extra: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = composeLambda38(player, channel, tracks, style, onSelect, onReset, onPick, index, count, extra, p1, p2)
}
