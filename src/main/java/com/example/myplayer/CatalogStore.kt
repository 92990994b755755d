/*
 * Stores playlist media rows in SQLite and serves them back as filtered, paged lists. An import
 * goes through replace: it deletes the old rows, a Writer inserts the new ones, and a timestamp is
 * stamped in the imports table, all in one transaction. fresh reads that timestamp so callers can
 * skip reloading a source for 30 minutes. The reads (groups, page, urls) run on Dispatchers.IO and
 * build their filters from a CatalogRef. page and urls share orderClause, so a page and the full
 * URL list come out in the same order.
 */
package com.example.myplayer

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import java.io.Closeable
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Schema version is 2. Write-ahead logging lets the IO-thread readers run while an import
 * transaction is writing.
 */
class CatalogStore(context: Context, name: String = "catalog-v2.db") : SQLiteOpenHelper(context.applicationContext, name, null, 2) {
    init { setWriteAheadLoggingEnabled(true) }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""CREATE TABLE media (
            id INTEGER PRIMARY KEY, source TEXT NOT NULL, kind TEXT NOT NULL,
            name TEXT NOT NULL, search_name TEXT NOT NULL, category TEXT NOT NULL,
            logo TEXT, url TEXT NOT NULL, series_id TEXT NOT NULL, headers TEXT NOT NULL DEFAULT '{}', mime_type TEXT)""")
        // Both indexes start with the source and kind columns that every query filters on, and end
        // in id, the default sort key.
        db.execSQL("CREATE INDEX media_source_kind ON media(source,kind,id)")
        db.execSQL("CREATE INDEX media_category ON media(source,kind,category,id)")
        // The kind column holds whatever marker mark or replace is given, and fresh looks rows up
        // by that same value.
        db.execSQL("CREATE TABLE imports(source TEXT NOT NULL, kind TEXT NOT NULL, updated INTEGER NOT NULL, PRIMARY KEY(source,kind))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Upgrading from version 1 adds the two new columns. Clearing imports makes every fresh
        // check false, so each source is imported again and fills headers and mime_type.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE media ADD COLUMN headers TEXT NOT NULL DEFAULT '{}'")
            db.execSQL("ALTER TABLE media ADD COLUMN mime_type TEXT")
            db.delete("imports", null, null)
        }
    }

    // True when the last import of this source/kind is within the cache window.
    fun fresh(source: String, kind: String): Boolean = readableDatabase.rawQuery(
        "SELECT updated FROM imports WHERE source=? AND kind=?", arrayOf(source, kind)
    ).use { it.moveToFirst() && System.currentTimeMillis() - it.getLong(0) in 0..CACHE_MS }

    /**
     * Stamps the import time without touching any media rows.
     */
    fun mark(source: String, marker: String) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO imports VALUES(?,?,?)", arrayOf<Any>(source, marker, System.currentTimeMillis()))
    }

    /**
     * If block throws, endTransaction runs without setTransactionSuccessful. That rolls back the
     * deletes, the inserts and the new timestamp, so the previous rows and freshness stay as they
     * were.
     */
    fun replace(source: String, marker: String, kinds: List<String>, category: String? = null, block: (Writer) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            kinds.forEach { kind ->
                if (category == null) db.delete("media", "source=? AND kind=?", arrayOf(source, kind))
                else db.delete("media", "source=? AND kind=? AND category=?", arrayOf(source, kind, category))
            }
            // use closes the Writer's compiled statement before the commit, even when block fails.
            Writer(db, source).use(block)
            db.execSQL("INSERT OR REPLACE INTO imports VALUES(?,?,?)", arrayOf<Any>(source, marker, System.currentTimeMillis()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    suspend fun groups(ref: CatalogRef): List<String> = withContext(Dispatchers.IO) {
        // A ref pinned to one category has nothing to choose from, so it returns no groups.
        if (ref.fixedGroup != null) return@withContext emptyList()
        readableDatabase.rawQuery(
            "SELECT DISTINCT category FROM media WHERE source=? AND kind=? ORDER BY category COLLATE NOCASE",
            arrayOf(ref.source, ref.kind)
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
    }

    suspend fun page(ref: CatalogRef, query: String, group: String?, page: Int, pinned: List<String> = emptyList()): CatalogPage =
        withContext(Dispatchers.IO) {
            val args = arrayListOf<String>(ref.source, ref.kind)
            val where = StringBuilder("source=? AND kind=?")
            (ref.fixedGroup ?: group)?.let { where.append(" AND category=?"); args.add(it) }
            if (query.isNotBlank()) {
                where.append(" AND search_name LIKE ? ESCAPE '\\'")
                // The query is lowercased to match search_name, which Writer stores lowercased.
                // Backslash is escaped first so the escapes added for % and _ are not doubled. For
                // example, "50%_A" binds as "%50\%\_a%".
                val escaped = query.trim().lowercase(Locale.ROOT)
                    .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
                args.add("%$escaped%")
            }
            val total = readableDatabase.rawQuery("SELECT COUNT(*) FROM media WHERE $where", args.toTypedArray()).use {
                it.moveToFirst(); it.getInt(0)
            }
            // Ceiling division: 250 rows give (250+99)/100 = 3 pages. Zero rows still count as one
            // page, so the offset below stays 0.
            val pageCount = ((total + PAGE_SIZE - 1) / PAGE_SIZE).coerceAtLeast(1)
            // An out-of-range page is clamped. With 3 pages, page 7 reads offset 200 and page -1
            // reads offset 0.
            val offset = page.coerceIn(0, pageCount - 1) * PAGE_SIZE
            val (order, pins) = orderClause(ref.kind, pinned)
            // The pin values are appended after the WHERE arguments because their placeholders
            // appear later, in ORDER BY.
            val items = readableDatabase.rawQuery(
                "SELECT id,name,category,logo,url,series_id,headers,mime_type FROM media WHERE $where ORDER BY $order LIMIT $PAGE_SIZE OFFSET $offset",
                (args + pins).toTypedArray()
            ).use { c -> buildList {
                // A null logo or mime_type stays null. The headers JSON object is turned back into
                // a string map.
                while (c.moveToNext()) add(CatalogEntry(c.getLong(0), c.getString(1), c.getString(2),
                    c.getString(3).takeIf { !c.isNull(3) }, c.getString(4), c.getString(5),
                    c.getString(6).let { json -> JSONObject(json).let { h -> h.keys().asSequence().associateWith { h.getString(it) } } },
                    c.getString(7).takeIf { !c.isNull(7) }))
            } }
            CatalogPage(items, total)
        }

    // Pinned live URLs sort first in their pinned order, then by name or insertion order.
    internal fun orderClause(kind: String, pinned: List<String>): Pair<String, List<String>> {
        // Pins apply only to live entries and are capped at MAX_CHANNEL_ORDER.
        val realPins = if (kind == "live") pinned.take(MAX_CHANNEL_ORDER) else emptyList()
        val sort = if (sortAz && kind == "live") "search_name" else "id"
        // With pinned [a, b] the clause is "CASE url WHEN ? THEN 0 WHEN ? THEN 1 ELSE 2 END, id",
        // with a and b bound. Unpinned rows share rank 2 and follow the pinned ones. A URL listed
        // twice takes its first position.
        return if (realPins.isEmpty()) sort to realPins else
            ("CASE url " + realPins.indices.joinToString(" ") { "WHEN ? THEN $it" } + " ELSE ${realPins.size} END, $sort") to realPins
    }

    /**
     * Uses the same filter and order as page but ignores search and paging, so it returns every
     * matching URL.
     */
    suspend fun urls(ref: CatalogRef, group: String?, pinned: List<String>): List<String> =
        withContext(Dispatchers.IO) {
            val args = arrayListOf(ref.source, ref.kind)
            val where = StringBuilder("source=? AND kind=?")
            (ref.fixedGroup ?: group)?.let { where.append(" AND category=?"); args.add(it) }
            val (order, pins) = orderClause(ref.kind, pinned)
            readableDatabase.rawQuery("SELECT url FROM media WHERE $where ORDER BY $order", (args + pins).toTypedArray())
                .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        }

    /**
     * Empties both tables together, so no freshness stamp outlives its rows.
     */
    fun clear() {
        val db = writableDatabase
        db.beginTransaction()
        try { db.delete("media", null, null); db.delete("imports", null, null); db.setTransactionSuccessful() }
        finally { db.endTransaction() }
    }

    /**
     * Each row is tagged with the source given here. Reuses one compiled insert that stays open
     * until close.
     */
    class Writer(private val db: SQLiteDatabase, private val source: String) : Closeable {
        private val statement = db.compileStatement("INSERT INTO media(source,kind,name,search_name,category,logo,url,series_id,headers,mime_type) VALUES(?,?,?,?,?,?,?,?,?,?)")
        fun add(kind: String, name: String, group: String, logo: String?, url: String = "", seriesId: String = "", headers: Map<String, String> = emptyMap(), mimeType: String? = null) {
            // Clearing the bindings first means no value from the previous row is left behind.
            statement.clearBindings()
            // Empty headers are stored as "{}", the same as the column default, so page can always
            // parse them as JSON.
            listOf(source, kind, name, name.lowercase(Locale.ROOT), group, logo, url, seriesId, if (headers.isEmpty()) "{}" else JSONObject(headers).toString(), mimeType).forEachIndexed { index, value ->
                if (value == null) statement.bindNull(index + 1) else statement.bindString(index + 1, value)
            }
            statement.executeInsert()
        }
        // Builds one series row per episode category and sets its search name.
        fun m3uSeries() {
            // Series rows take their name and series_id from the category, have an empty url, and
            // pick one logo per category through MAX.
            db.execSQL("""INSERT INTO media(source,kind,name,search_name,category,logo,url,series_id)
                SELECT source,'series',category,lower(category),category,MAX(logo),'',category
                FROM media WHERE source=? AND kind='episode' GROUP BY category""", arrayOf(source))
            // Recomputes search_name in Kotlin so it is lowercased the same way as Writer.add and
            // the search query. SQLite's lower() only folds ASCII letters. Every series row of the
            // source is rewritten, including any from earlier calls.
            db.rawQuery("SELECT id,name FROM media WHERE source=? AND kind='series'", arrayOf(source)).use { c ->
                db.compileStatement("UPDATE media SET search_name=? WHERE id=?").use { update ->
                    while (c.moveToNext()) {
                        update.bindString(1, c.getString(1).lowercase(Locale.ROOT))
                        update.bindLong(2, c.getLong(0))
                        update.executeUpdateDelete()
                    }
                }
            }
        }
        override fun close() { statement.close() }
    }

    companion object {
        const val PAGE_SIZE = 100
        /**
         * 30 minutes is 1,800,000 ms.
         */
        private const val CACHE_MS = 30 * 60 * 1000L
        /**
         * Volatile so a change made on one thread is seen by queries building their order on IO
         * threads.
         */
        @Volatile
        var sortAz = false
        // Stable key for a playlist: SHA-256 of its length-prefixed fields.
        fun source(p: PlaylistInfo): String = listOf(p.id.toString(), p.type, p.url ?: "", p.host ?: "", p.username ?: "", p.password ?: "").joinToString("") { "${it.length}:$it" }
            .let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
    }
}
