package com.example.myplayer

/**
 * Remembers where the user stood in each browse list (category, page and
 * cursor), keyed by list. Held in memory only: it lasts for the process but
 * not across process death.
 */
object BrowseMemory {
    /**
     * Mutable, so callers update the returned Pos in place.
     */
    class Pos(var cat: String? = null, var page: Int = 0, var index: Int = 0, var offset: Int = 0)

    private val map = HashMap<String, Pos>()
    /**
     * An unseen key gets a fresh Pos at category null, page 0, index 0.
     */
    fun at(key: String): Pos = map.getOrPut(key) { Pos() }
}
