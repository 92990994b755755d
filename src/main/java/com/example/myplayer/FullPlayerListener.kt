/*
 * Reacts to player events during full-screen playback. When the player falls behind the live
 * window, it restarts at the default position. I/O failures queue delayed retries on the handler,
 * and any other failure publishes an error message. Ready, video-size and track events update
 * Compose state. readySince, autoRetries and retryJob together track how far the retry cycle has
 * gone, and retryJob holds the single pending Runnable so it can be cancelled.
 */
package com.example.myplayer

import android.os.Handler
import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

internal class FullPlayerListener(
    private val player: ExoPlayer,
    private val retryHandler: Handler,
    private val readySince: MutableLongState,
    private val autoRetries: MutableIntState,
    private val retryJob: MutableState<Runnable?>,
    private val live: Boolean,
    private val error: MutableState<String?>,
    private val resolution: MutableState<String>,
    private val pendingSub: MutableState<Boolean>,
) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) {
        // Fell behind the live window: jump back to the default position and prepare again.
        if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        // I/O and network failures are retried automatically with a growing delay.
        val recoverable = e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
            e.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
        val now = SystemClock.elapsedRealtime()
        // A failure more than 30 s after the player last became ready counts as a new outage, so
        // the retry count starts again from zero; a readySince of 0 means the player has not been
        // ready since the last error.
        if (readySince.longValue != 0L && now - readySince.longValue > 30_000L) {
            autoRetries.intValue = 0
        }
        // Cleared so that the next STATE_READY records a new start time.
        readySince.longValue = 0L
        // At most 8 retries in a row; the delay grows by 1 s per attempt up to 5 s, so attempt 3
        // waits 3 s and attempts 5 to 8 wait 5 s each.
        if (recoverable && autoRetries.intValue < 8) {
            autoRetries.intValue++
            val delayMs = minOf(autoRetries.intValue * 1_000L, 5_000L)
            // Cancels any earlier pending retry so only one is ever queued.
            retryJob.value?.let(retryHandler::removeCallbacks)
            val retry = Runnable {
                // Live streams rejoin at the default position instead of the failed one.
                if (live) player.seekToDefaultPosition()
                player.prepare()
                player.playWhenReady = true
            }
            retryJob.value = retry
            retryHandler.postDelayed(retry, delayMs)
        } else {
            // Reached by non-recoverable errors and by recoverable ones once all 8 retries are
            // used.
            error.value = tr("Playback error (%s)", e.errorCodeName)
        }
    }
    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_READY) {
            error.value = null
            // Keeps the first ready time after an error; later ready transitions do not move it.
            if (readySince.longValue == 0L) {
                readySince.longValue = SystemClock.elapsedRealtime()
            }
        }
    }
    override fun onVideoSizeChanged(size: VideoSize) {
        // Empty while either dimension is 0, for example before the first frame.
        resolution.value = if (size.width > 0 && size.height > 0) "${size.width}×${size.height}" else ""
    }
    override fun onTracksChanged(tracks: Tracks) {
        // pendingSub stays set until a supported text group appears, then it is cleared once a
        // track is chosen.
        if (!pendingSub.value) return
        val group = tracks.groups.firstOrNull {
            it.type == C.TRACK_TYPE_TEXT && it.isSupported
        } ?: return
        // Re-enables text tracks and forces track 0 of the first supported text group.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
            .build()
        pendingSub.value = false
    }
}
