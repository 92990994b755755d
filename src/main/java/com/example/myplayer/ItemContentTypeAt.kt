package com.example.myplayer

/** Maps a row index to the content type of the item at that index. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Nothing is cached, so contentType runs again on every call, even for the same index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
