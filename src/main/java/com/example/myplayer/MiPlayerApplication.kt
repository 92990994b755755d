package com.example.myplayer

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentCallbacks2
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

class MiPlayerApplication : Application(), ImageLoaderFactory {

    override fun onCreate() {
        super.onCreate()
        PlaylistLoader.initialize(this)
    }

    // Called only in emulated processes (Robolectric), before the data directory is deleted:
    // the catalogue's connections are closed here and not left to the finalizer.
    override fun onTerminate() {
        PlaylistLoader.store.close()
        super.onTerminate()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Under memory pressure drop decoded images from the memory cache.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            runCatching { Coil.imageLoader(this).memoryCache?.clear() }
        }
    }

    /** Shared Coil loader with a tier-dependent memory cap, a disk cache for
     *  logos, a 16-bit bitmap mode on weak devices, and cross-fade off. */
    override fun newImageLoader(): ImageLoader {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val tier = PlaybackConfig.tier(this)
        val weak = tier <= 1 || am.isLowRamDevice || am.memoryClass <= 96
        return ImageLoader.Builder(this)
            // Reuse the shared image client.
            .okHttpClient(Api.images)
            .respectCacheHeaders(false)
            .allowRgb565(weak)                       // half-size logo bitmaps
            .memoryCache {
                val cap = when (tier) {
                    0 -> 8 * 1024 * 1024           // 8 MB low-end
                    1 -> 16 * 1024 * 1024          // 16 MB low-mid
                    else -> {
                        // Higher tiers: a sixth of the app heap, between 24 and 64 MB.
                        ((am.memoryClass * 1024L * 1024L) / 6).coerceIn(24L * 1024 * 1024, 64L * 1024 * 1024)
                            .toInt()
                    }
                }
                MemoryCache.Builder(this).maxSizeBytes(cap).build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("logos"))
                    .maxSizeBytes(if (tier <= 1) 96L * 1024 * 1024 else 256L * 1024 * 1024)
                    .build()
            }
            .crossfade(false)
            .build()
    }
}
