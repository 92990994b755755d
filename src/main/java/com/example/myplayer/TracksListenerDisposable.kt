/*
 * Detaches the TracksListener from the player when the effect is disposed, which stops further
 * updates to tracks state.
 */
package com.example.myplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class TracksListenerDisposable(
    private val player: ExoPlayer,
    private val listener: TracksListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
