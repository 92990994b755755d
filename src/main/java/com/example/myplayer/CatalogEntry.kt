package com.example.myplayer

// Une entrée du catalogue ; `channel()` et `series()` la convertissent en
// Channel à lire ou en SeriesItem.
data class CatalogEntry(
    val id: Long,
    val name: String,
    val group: String,
    val logo: String?,
    val url: String,
    val seriesId: String,
    val headers: Map<String, String> = emptyMap(),
    val mimeType: String? = null,
) {
    /**
     * id and seriesId are not carried into the Channel.
     */
    fun channel(): Channel = Channel(
        name = name, group = group, logo = logo, url = url,
        headers = headers, mimeType = mimeType,
    )
    /**
     * Only seriesId, name and logo carry over.
     */
    fun series(): SeriesItem = SeriesItem(seriesId, name, logo)
}
