/*
 * Releases the live player when the effect is disposed, doing nothing if it is null.
 */
package com.example.myplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class LivePlayerDisposable(
    private val player: ExoPlayer?,
) : DisposableEffectResult {
    override fun dispose() {
        player?.release()
    }
}
