package com.example.myplayer

// Référence d'un catalogue : source, type, et groupe fixe optionnel.
data class CatalogRef(
    val source: String,
    val kind: String,
    val fixedGroup: String? = null,
)
