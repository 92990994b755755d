/*
 * Keeps per-source user data in one private SharedPreferences file: star ratings as plain ints,
 * and favorites, resume points, recently watched items and category and channel orders as JSON
 * arrays. Keys are built from a prefix, the source, and a kind or category. Every list operation
 * reads the whole array, changes it in memory and writes it back with apply(). Items are matched
 * by url, and new entries go to the front. Adding and saving methods cap each list at a fixed
 * length. moveFavorite reorders the favorites through the movedBy extension.
 */
package com.example.myplayer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** Локальные пользовательские данные, раздельно для каждого источника (source):
 *  оценки, избранное, точки продолжения просмотра, последние просмотренные. */
class UserData(context: Context) {
    /**
     * The application context is used so that holding this object does not keep a shorter-lived
     * context alive.
     */
    private val sp = context.applicationContext.getSharedPreferences("mi_user", Context.MODE_PRIVATE)

    /**
     * A missing key or unparsable JSON gives an empty list. Array entries that are not objects, or
     * that fromJson rejects, are skipped by mapNotNull.
     */
    private fun read(key: String): MutableList<SavedItem> {
        val raw = sp.getString(key, null) ?: return mutableListOf()
        return try {
            val a = JSONArray(raw)
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::fromJson) }.toMutableList()
        } catch (e: Exception) { mutableListOf() }
    }
    private fun write(key: String, list: List<SavedItem>) {
        val a = JSONArray(); list.forEach { a.put(it.toJson()) }
        sp.edit().putString(key, a.toString()).apply()
    }
    /**
     * A parse failure anywhere empties the whole list; no single entry is skipped on its own.
     */
    private fun readStrings(key: String): MutableList<String> {
        val raw = sp.getString(key, null) ?: return mutableListOf()
        return try { val a = JSONArray(raw); (0 until a.length()).map { a.getString(it) }.toMutableList() }
        catch (e: Exception) { mutableListOf() }
    }
    private fun writeStrings(key: String, list: List<String>) {
        val a = JSONArray(); list.forEach { a.put(it) }
        sp.edit().putString(key, a.toString()).apply()
    }
    /**
     * A null logo or mimeType is stored as JSON null, so fromJson can use isNull to tell it apart
     * from an empty string.
     */
    private fun SavedItem.toJson() = JSONObject()
        .put("n", name).put("g", group).put("l", logo ?: JSONObject.NULL)
        .put("u", url).put("h", JSONObject(headers)).put("m", mimeType ?: JSONObject.NULL)
        .put("p", position).put("d", duration).put("t", updated)
    private fun fromJson(o: JSONObject): SavedItem? {
        // An entry with a missing or blank url is dropped, because url is the identity every
        // lookup and removal compares. A missing "h" object gives empty headers.
        val url = o.optString("u").ifBlank { null } ?: return null
        val h = o.optJSONObject("h")
        return SavedItem(
            name = o.optString("n"), group = o.optString("g"),
            logo = if (o.isNull("l")) null else o.optString("l"), url = url,
            headers = h?.let { jo -> jo.keys().asSequence().associateWith { jo.optString(it) } } ?: emptyMap(),
            mimeType = if (o.isNull("m")) null else o.optString("m"),
            position = o.optLong("p"), duration = o.optLong("d"), updated = o.optLong("t"))
    }

    // ---- оценки ----
    fun rating(source: String, key: String) = sp.getInt("rate:$source:$key", 0)
    fun setRating(source: String, key: String, stars: Int) {
        sp.edit().apply {
            // Zero or a negative value deletes the key, so rating() falls back to 0. Values above
            // 5 are stored as 5.
            if (stars <= 0) remove("rate:$source:$key") else putInt("rate:$source:$key", stars.coerceIn(1, 5))
        }.apply()
    }

    // ---- избранное ----
    fun favorites(source: String) = read("fav:$source")
    /** добавляет/убирает; возвращает актуальное состояние «в избранном». */
    fun toggleFavorite(source: String, item: SavedItem): Boolean {
        val list = read("fav:$source")
        // removeAll returns true only if the item was present. In that case the toggle just
        // removes it; otherwise it inserts a copy stamped with the current time.
        val exists = list.removeAll { it.url == item.url }
        if (!exists) list.add(0, item.copy(updated = System.currentTimeMillis()))
        // Keeps at most the first 500 entries, so the newest favorites stay.
        write("fav:$source", list.take(500))
        return !exists
    }

    // ---- продолжить просмотр ----
    fun resume(source: String, kind: String) = read("resume:$source:$kind").sortedByDescending { it.updated }
    fun resumeItem(source: String, kind: String, url: String) = read("resume:$source:$kind").firstOrNull { it.url == url }
    fun saveResume(source: String, kind: String, item: SavedItem) {
        val key = "resume:$source:$kind"
        val list = read(key)
        // A finished item is one with at least 93% watched or under 45 s left, whichever comes
        // first. For 300,000 ms these limits are 279,000 and 255,000, so it counts as finished
        // above 255,000. An item with unknown duration (0) is never finished.
        val finished = item.duration > 0 &&
                (item.position >= item.duration * 0.93 || item.duration - item.position < 45_000)
        if (finished) {
            // A finished item is removed, and the write happens only when an entry was actually
            // removed.
            if (list.removeAll { it.url == item.url }) write(key, list)
            return
        }
        // Positions under 10,000 ms return before removeAll, so any earlier saved point for this
        // url stays as it was.
        if (item.position < 10_000) return
        list.removeAll { it.url == item.url }
        // у серии подпись = «Сериал · Серия»
        val name = if (kind == "series" && item.group.isNotBlank()) "${item.group} · ${item.name}" else item.name
        // For a series with group "Show" and name "Ep 2", the stored name becomes "Show · Ep 2".
        list.add(0, item.copy(name = name, updated = System.currentTimeMillis()))
        write(key, list.take(40))
    }

    // ---- последние просмотренные ----
    fun lastWatched(source: String, kind: String) = read("last:$source:$kind").sortedByDescending { it.updated }
    fun addLastWatched(source: String, kind: String, item: SavedItem) {
        val key = "last:$source:$kind"
        val list = read(key)
        list.removeAll { it.url == item.url }
        // как у «Продолжить»: подпись — «Сериал · Серия»; позиция и длительность сбрасываются
        val name = if (kind == "series" && item.group.isNotBlank()) "${item.group} · ${item.name}" else item.name
        // Position and duration are reset to 0, so entries in this list carry no progress.
        list.add(0, item.copy(name = name, position = 0L, duration = 0L, updated = System.currentTimeMillis()))
        // Capped at 60 entries; resume lists are capped at 40.
        write(key, list.take(60))
    }

    // ---- порядок категорий и каналов ----
    fun categoryOrder(source: String, kind: String) = readStrings("pincat:$source:$kind")
    fun setCategoryOrder(source: String, kind: String, names: List<String>) =
        writeStrings("pincat:$source:$kind", names.take(1000))
    fun channelOrder(source: String, category: String) = readStrings("chord:$source:$category")
    fun setChannelOrder(source: String, category: String, urls: List<String>) =
        writeStrings("chord:$source:$category", urls.take(MAX_CHANNEL_ORDER))

    // ---- передвижение в избранном: возвращает новый индекс или -1 ----
    fun moveFavorite(source: String, url: String, op: MoveOp): Int {
        val list = read("fav:$source")
        // Returns -1 if the url is not in favorites or movedBy finds no valid target. Otherwise
        // the result is the item's index after the move.
        val item = list.firstOrNull { it.url == url } ?: return -1
        val moved = list.movedBy(item, op) ?: return -1
        write("fav:$source", moved)
        return moved.indexOf(item)
    }
}

/** Виртуальные категории. */
const val VIRT_FAV = "__fav__"
const val VIRT_RESUME = "__resume__"
const val VIRT_LAST = "__last__"

/** Время удержания, мс, для входа в режим перетаскивания. */
const val HOLD_MS = 3000L

/** Сколько записей порядка каналов хранить на категорию. */
const val MAX_CHANNEL_ORDER = 600

/** Сдвиг элемента в списке. null — элемента нет или двигать некуда. */
fun <T> List<T>.movedBy(item: T, op: MoveOp): List<T>? {
    val i = indexOf(item).takeIf { it >= 0 } ?: return null
    // Example: in [a, b, c], moving c UP gives j = 1. Removing index 2 leaves [a, b], and
    // inserting at 1 gives [a, c, b].
    val j = when (op) {
        MoveOp.UP -> i - 1
        MoveOp.DOWN -> i + 1
        MoveOp.TOP -> 0
        MoveOp.BOTTOM -> lastIndex
    }
    // UP at index 0 gives j = -1, and DOWN at the last index gives j = size; both fall outside
    // indices. TOP on the first item or BOTTOM on the last gives j == i.
    if (j !in indices || j == i) return null
    // Works on a copy, so the receiver list is left unchanged.
    return toMutableList().also { it.removeAt(i); it.add(j, item) }
}
