/*
 * Holds a saved item with its playback position, convertible to a Channel or a CatalogEntry.
 */
package com.example.myplayer

/** Un élément sauvegardé avec sa position de lecture. */
data class SavedItem(val name: String, val group: String, val logo: String?, val url: String, val headers: Map<String, String> = emptyMap(), val mimeType: String? = null, val position: Long = 0L, val duration: Long = 0L, val updated: Long = 0L) {
    fun channel() = Channel(name, group, logo, url, headers, mimeType)
    /**
     * The id is the url's hash code, so items with equal urls get equal ids.
     */
    fun entry() = CatalogEntry(url.hashCode().toLong(), name, group, logo, url, "", headers, mimeType)
    /**
     * Position 250 of duration 1000 gives 0.25f; a duration of zero or below gives 0f.
     */
    fun progress(): Float = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
}
