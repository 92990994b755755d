package com.example.myplayer

import android.app.ActivityManager
import android.content.Context
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Per-device playback tuning: resolution caps, buffer sizing and retry policy,
 * chosen by memory tier. Kept in one place so every screen configures ExoPlayer
 * the same way.
 */
object PlaybackConfig {

    // Resolution cap for the lowest tier (720p).
    private const val CAP_W = 1280
    private const val CAP_H = 720

    private fun lowEnd(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isLowRamDevice || am.memoryClass < 128
    }

    /** Capability tier from total RAM (0 low, 1 mid, 2 high); low-RAM devices
     *  are always tier 0. */
    fun tier(context: Context): Int {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mem = ActivityManager.MemoryInfo(); am.getMemoryInfo(mem)
        val ramMb = mem.totalMem / (1024 * 1024)
        return when {
            am.isLowRamDevice || ramMb <= 900 -> 0
            ramMb <= 1700 -> 1
            else -> 2
        }
    }

    fun selector(context: Context): DefaultTrackSelector = DefaultTrackSelector(context).apply {
        val p = buildUponParameters()
        p.clearVideoSizeConstraints()
        p.clearViewportSizeConstraints()
        p.setExceedRendererCapabilitiesIfNecessary(false)
        p.setForceHighestSupportedBitrate(false)

        when (tier(context)) {
            0 -> p.setMaxVideoSize(CAP_W, CAP_H)
            1 -> p.setMaxVideoSize(1920, 1080)   // decode 1080p, leave 4K to higher tiers
            else -> if (lowEnd(context)) p.setMaxVideoSize(1920, 1080)
        }
        // else: no cap.

        setParameters(p)
    }

    /**
     * Buffer policy. LIVE: 15 s minimum, 45 s maximum, target size 10 / 16 / 32 MB
     * by tier (16 MB on low-end devices of the top tier). VOD: 40 s minimum,
     * 150 s maximum, target size 20 / 40 MB for the lower tiers, otherwise a third
     * of the large heap class clamped to 48..200 MB (32 MB on low-RAM devices).
     * Size thresholds are not overridden by time, and no back buffer is kept.
     */
    fun loadControl(context: Context, live: Boolean): DefaultLoadControl {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (live) {
            val maxBytes = when (tier(context)) {
                0 -> 10 * 1024 * 1024
                1 -> 16 * 1024 * 1024
                else -> if (lowEnd(context)) 16 * 1024 * 1024 else 32 * 1024 * 1024
            }
            return DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 45_000, 1_500, 3_000)
                .setTargetBufferBytes(maxBytes)
                .setPrioritizeTimeOverSizeThresholds(false)
                .setBackBuffer(0, false)
                .build()
        }

        val capMb = when (tier(context)) {
            0 -> 20
            1 -> 40
            else -> if (am.isLowRamDevice) 32
                    else (am.largeMemoryClass / 3).coerceIn(48, 200)
        }
        return DefaultLoadControl.Builder()
            // 40 s minimum, 150 s maximum forward buffer.
            .setBufferDurationsMs(40_000, 150_000, 1_500, 8_000)
            .setTargetBufferBytes(capMb * 1024 * 1024)
            .setPrioritizeTimeOverSizeThresholds(false)
            .setBackBuffer(0, false)
            .build()
    }

    /** Minimum loadable retry count: 6 for LIVE, 12 for VOD. */
    fun errorPolicy(live: Boolean): LoadErrorHandlingPolicy =
        DefaultLoadErrorHandlingPolicy(if (live) 6 else 12)
}
