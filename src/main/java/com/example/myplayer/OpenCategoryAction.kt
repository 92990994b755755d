package com.example.myplayer

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

/** Charge à la demande les entrées d'une catégorie choisie dans le magasin, si elles
 *  ne sont pas déjà à jour, puis renvoie la source à parcourir. */
class OpenCategoryAction(
    private val p: PlaylistInfo, private val kind: String, private val id: String,
    private val name: String,
) {
    suspend fun load(): CatalogRef {
        val source = CatalogStore.source(p)
        val a = PlaylistLoader.account(p) ?: error("Compte Xtream introuvable.")
        // Captured so the check inside the lock and the import callback both watch the caller's
        // job.
        val context = coroutineContext
        PlaylistLoader.importMutex.withLock {
            // The caller may be cancelled while it waits for the mutex, so check again before
            // importing.
            context.ensureActive()
            val store = PlaylistLoader.store
            // The freshness key is per kind and category, so other categories stay unloaded.
            if (!store.fresh(source, "$kind:cat:$id")) {
                PlaylistLoader.importCatalog(a, source, kind, { context.ensureActive() }, id to name)
            }
        }
        return CatalogRef(source, kind)
    }
}
