/*
 * Clears the store and category cache together while holding importMutex.
 */
package com.example.myplayer

import kotlinx.coroutines.sync.withLock

suspend fun PlaylistLoader.clearCache() {
    importMutex.withLock { store.clear(); synchronized(categoryCache) { categoryCache.clear() } }
}
