package com.example.myplayer

/** A catalogue entry together with its category, the target of a move. */
class MoveTarget(val category: String, val entry: CatalogEntry)
