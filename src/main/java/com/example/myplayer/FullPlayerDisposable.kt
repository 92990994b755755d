/*
 * Cleans up the full-screen player effect: it cancels any retry Runnable still queued on the
 * handler, then detaches the listener from the player.
 */
package com.example.myplayer

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class FullPlayerDisposable(
    private val player: ExoPlayer,
    private val listener: FullPlayerListener,
    private val retryJob: MutableState<Runnable?>,
    private val retryHandler: Handler,
) : DisposableEffectResult {
    override fun dispose() {
        // Only the Runnable held in retryJob is removed, so a retry queued without being stored
        // there would still run.
        retryJob.value?.let(retryHandler::removeCallbacks)
        player.removeListener(listener)
    }
}
