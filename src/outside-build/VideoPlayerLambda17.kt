/*
 * Wraps a call to composeLambda17 as a Function2 of Composer and Int, passing the captured
 * arguments first, then the composer and the int.
 */
package com.example.myplayer

import androidx.compose.runtime.Composer

internal class VideoPlayerLambda17(
    private val channel: Channel,
    private val position: Long,
    private val onSeek: (Long) -> Unit,
    private val resume: ResumeCtx?,
    private val onDone: () -> Unit,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) = composeLambda17(channel, position, onSeek, resume, onDone, index, p1, p2)
}
