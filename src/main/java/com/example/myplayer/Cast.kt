package com.example.myplayer

import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

/**
 * Пофильмовый список актёров.
 *
 * Источники (в порядке приоритета):
 *  1. TMDB credits по [MediaInfo.tmdbId] (или по найденному по названию+году
 *     id) — имя + персонаж + profile_path → карточки актёров с фото.
 *     Используется только при непустом ключе TMDB.
 *  2. Фолбэк без ключа: сплит строки [MediaInfo.cast] в имена
 *     (по `,` `;` `/` `|`, без пробельного сплита — «Том Харди» неразделим).
 *
 * Сеть: клон `Api.http` с таймаутом 8с. Параметр language не добавляем —
 * берём то, что TMDB отдаёт по умолчанию.
 */
object Cast {

    /** Потолок имён на фильм. */
    const val MAX = 14

    /** LRU-кэш `kind:tmdbId` (или `kind:title+year`) → список актёров,
     *  не больше 40 записей, только в памяти. */
    private val cache = Collections.synchronizedMap(object : LinkedHashMap<String, List<CastMember>>(16, 0.75f, true) {
        // Access order (the `true` flag) makes reads reorder entries, so the 41st insert evicts
        // the least recently read key. Because reads also change the map, every access goes
        // through the synchronized wrapper.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<CastMember>>?): Boolean =
            size > 40
    })

    /**
     * newBuilder shares the connection pool and dispatcher of `Api.http` and overrides only the
     * whole-call timeout.
     */
    private val client by lazy {
        Api.http.newBuilder().callTimeout(8, TimeUnit.SECONDS).build()
    }

    private const val IMG = "https://image.tmdb.org/t/p/w185"

    /**
     * Фолбэк-сплиттер строки `cast` → список имён. Пробелы разделителями
     * не считаем, иначе «Том Харди» разорвётся на «Том» + «Харди».
     * Сплитим только по `,` `;` `/` `|`, обрезаем пробелы, выкидываем пустые
     * и длиннее 60 символов фрагменты, дедуплицируем, режем до [MAX].
     */
    fun names(raw: String): List<String> {
        // Example: "A, B; A|" gives ["A", "B"]. The trailing empty piece is dropped and the
        // duplicate is removed.
        return raw.split(',', ';', '/', '|')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= 60 }   // отсекаем слишком длинные фрагменты
            .distinct()
            .take(MAX)
    }

    // Скобочные вставки `(…)` / `[…]` и языковой префикс вида "ru: ", "EN - ",
    // "UA | " вычищаются из названия перед поиском в TMDB.
    private val brackets = Regex("""[\(\[][^\)\]]*[\)\]]""")
    /**
     * Example: "EN - Heat" becomes "Heat". It requires 2–3 Latin letters at the very start.
     */
    private val langPrefix = Regex("""^[A-Za-z]{2,3}\s*[-|:]\s*""")
    fun cleanTitle(raw: String): String =
        raw.replace(brackets, " ")
            .replace(langPrefix, "")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * Сетевой вызов — только при наличии ключа TMDB; иначе, а также при
     * ошибке или пустом ответе — фолбэк из строки [MediaInfo.cast].
     * Результат кэшируется.
     */
    suspend fun load(kind: String, info: MediaInfo, title: String): List<CastMember> {
        // Without tmdbId the cleaned title and year are joined directly, e.g. "movie:Heat1995".
        val key = kind + ":" + info.tmdbId.ifEmpty { cleanTitle(title) + info.year }
        cache[key]?.let { return it }
        val fallback = names(info.cast).map { CastMember(it) }
        // Ключ TMDB не задан — остаётся только фолбэк.
        val tmdb = ""
        val result = if (tmdb.isBlank()) fallback
        else runCatching { fromTmdb(kind, info, title, tmdb) }.getOrNull()
            ?.ifEmpty { null } ?: fallback
        // The fallback is cached too, even when empty, so a key is resolved once until evicted.
        cache[key] = result
        return result
    }

    private suspend fun fromTmdb(kind: String, info: MediaInfo, title: String, apiKey: String): List<CastMember> =
        withContext(Dispatchers.IO) {
            // Any kind other than "series" is queried as a movie.
            val type = if (kind == "series") "tv" else "movie"
            val id = info.tmdbId.ifEmpty { search(type, info.year, title, apiKey) } ?: return@withContext emptyList()
            val url = "https://api.themoviedb.org/3/$type/$id/credits".toHttpUrl().newBuilder()
                .addQueryParameter("api_key", apiKey).build().toString()
            val root = JSONObject(get(url))
            val arr = root.optJSONArray("cast") ?: return@withContext emptyList()
            val out = ArrayList<CastMember>()
            for (i in 0 until arr.length()) {
                // The cap is checked first, so at most MAX entries are read.
                if (out.size >= MAX) break
                val c = arr.optJSONObject(i) ?: continue
                val name = c.optString("name").trim()
                if (name.isEmpty()) continue
                // Only a path starting with "/" gets the w185 prefix; anything else leaves photo
                // null.
                val photo = c.optString("profile_path").takeIf { it.startsWith("/") }?.let { IMG + it }
                out.add(CastMember(name, c.optString("character").trim(), photo))
            }
            out
        }

    /**
     * TMDB-поиск по title+year. Берём первую позицию `results[0]`;
     * возвращает её id или null.
     */
    private fun search(type: String, year: String, title: String, apiKey: String): String? {
        val q = cleanTitle(title)
        if (q.isEmpty()) return null
        val url = "https://api.themoviedb.org/3/search/$type".toHttpUrl().newBuilder()
            .addQueryParameter("api_key", apiKey)
            .addQueryParameter("query", q)
            .apply {
                if (year.isNotEmpty()) {
                    // TMDB names the year filter differently for tv and movie searches.
                    addQueryParameter(if (type == "tv") "first_air_date_year" else "year", year)
                }
            }
            .build().toString()
        val res = JSONObject(get(url)).optJSONArray("results") ?: return null
        val first = res.optJSONObject(0) ?: return null
        // A missing or non-positive id yields null.
        val id = first.optInt("id", 0)
        return if (id > 0) id.toString() else null
    }

    /** GET с `Accept: application/json`. Неуспешный код или пустое тело —
     *  IllegalStateException, сетевые ошибки — IOException наверх. */
    private fun get(url: String): String {
        val req = Request.Builder().url(url).header("Accept", "application/json").build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("TMDB HTTP ${r.code}")
            return r.body?.string() ?: error("empty")
        }
    }
}
