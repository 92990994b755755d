/*
 * Saves playback progress for a video-on-demand item when its effect is disposed, then releases
 * the player.
 */
package com.example.myplayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class VodPlaybackDisposable(
    private val player: ExoPlayer,
    private val savePosition: (Long) -> Unit,
    private val resume: ResumeCtx?,
    private val user: UserData,
    private val channel: Channel,
) : DisposableEffectResult {
    /**
     * The player is released in finally, even if saving the position or resume entry throws.
     */
    override fun dispose() { try {
        val seekable = player.isCurrentMediaItemSeekable
        // Non-seekable items always save position 0.
        val pos = if (seekable) player.currentPosition else 0L
        val dur = player.duration
        savePosition(pos)
        // A resume entry needs a seekable item and a known positive duration; an unset duration is
        // negative, so it is skipped.
        if (resume != null && seekable && dur > 0L) {
            user.saveResume(resume.source, resume.kind, SavedItem(
                channel.name, channel.group, channel.logo, channel.url,
                channel.headers, channel.mimeType, pos, dur))
        }
    } finally { player.release() } }
}
