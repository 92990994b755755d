package com.example.myplayer

// Une page du catalogue et le nombre total d'entrées.
data class CatalogPage(val items: List<CatalogEntry>, val total: Int)
