package com.example.myplayer

// Un élément lisible d'une playlist : nom, groupe, logo, et de quoi le lire
// (url, headers, mimeType).
data class Channel(
    val name: String,
    val group: String,
    val logo: String?,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val mimeType: String? = null,
)
