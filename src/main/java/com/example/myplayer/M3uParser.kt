/*
 * Reads an M3U playlist line by line and emits one Channel per stream URL. Each Channel takes the
 * name, group, logo and headers gathered from the #EXTINF, #EXTGRP and #EXTVLCOPT lines before it
 * and from any "|" suffix on the URL. That pending state is reset after every URL line, so tags
 * apply only to the next URL. Once an #EXT-X- tag is seen, later URL lines are not emitted, and a
 * single HLS Channel for baseUrl is emitted at the end.
 */
package com.example.myplayer

import java.io.BufferedReader
import java.io.Reader
import java.net.URLDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * M3U / M3U8 parser.
 * Supports #EXTINF (with tvg-name/tvg-logo/group-title attributes), #EXTVLCOPT and "|" headers.
 * Kind detection (live/movie/episode) is derived on demand from the stream URL.
 */
object M3uParser {

    fun kind(c: Channel): String {
        val url = c.url.substringBefore("?").lowercase()
        return when {
            "/series/" in url -> "episode"
            "/movie/" in url || url.endsWith(".mp4") || url.endsWith(".mkv") || url.endsWith(".avi") -> "movie"
            else -> "live"
        }
    }

    /**
     * Captures a key of word characters or hyphens, then its value from double quotes (group 2),
     * single quotes (group 3) or a bare run up to whitespace or a comma (group 4).
     */
    private val attr = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""")

    fun parse(
        reader: Reader,
        check: () -> Unit = {},
        baseUrl: String? = null,
        emit: (Channel) -> Unit
    ) {
        var pendingName = ""
        var pendingGroup = ""
        var pendingLogo: String? = null
        var hasExtInf = false
        var isMasterPlaylist = false
        var isMediaPlaylist = false
        val pendingHeaders = LinkedHashMap<String, String>()

        (reader as? BufferedReader ?: BufferedReader(reader, 8 * 1024)).forEachLine { raw ->
            check()
            // Removing a leading byte order mark after trimming lets a "#EXTM3U" on the first line
            // of a BOM-prefixed file still match.
            val line = raw.trim().removePrefix("\uFEFF")
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> isMasterPlaylist = true
                line.startsWith("#EXT-X-", ignoreCase = true) -> isMediaPlaylist = true
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    hasExtInf = true
                    val attrs = LinkedHashMap<String, String>()
                    // Keys are lowercased, so the lookups below ignore case, and a later duplicate
                    // key overwrites an earlier one.
                    attr.findAll(line).forEach { m ->
                        val key = m.groupValues[1].lowercase()
                        val value = when {
                            m.groups[2] != null -> m.groups[2]?.value
                            m.groups[3] != null -> m.groups[3]?.value
                            else -> m.groupValues[4]
                        } ?: ""
                        attrs[key] = value
                    }
                    pendingGroup = attrs["group-title"] ?: ""
                    pendingLogo = attrs["tvg-logo"]?.let { parseResolve(baseUrl, it, true) }
                    // The title follows the first comma that is not inside a quoted attribute value
                    var inQuote: Char? = null
                    var commaIdx: Int? = null
                    // For tvg-name="A, B" group-title="X",CNN the comma inside the quotes is
                    // skipped and the title becomes "CNN"; an unmatched quote leaves no comma, so
                    // the name falls back to tvg-name.
                    for (i in line.indices) {
                        if (inQuote != null && line[i] == inQuote) inQuote = null
                        else if (inQuote == null && line[i] in "\"'") inQuote = line[i]
                        if (line[i] == ',' && inQuote == null) { commaIdx = i; break }
                    }
                    val afterComma = commaIdx?.let { line.substring(it + 1).trim() } ?: ""
                    pendingName = afterComma.ifBlank { attrs["tvg-name"] ?: "" }
                }
                // This runs after the #EXTINF branch has reset pendingGroup, so an #EXTGRP placed
                // between #EXTINF and its URL overrides group-title.
                line.startsWith("#EXTGRP:", ignoreCase = true) -> {
                    pendingGroup = line.substringAfter(':').trim()
                }
                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val opt = line.substringAfter(':')
                    parseHeader(pendingHeaders, opt.substringBefore('=').trim(), opt.substringAfter('=', "").trim())
                }
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    if (!isMediaPlaylist) {
                        // Relative URLs are resolved only after an #EXTINF or once #EXTM3U was
                        // seen; the text after "|" is split into "&"-separated, URL-decoded
                        // key=value header pairs.
                        val mediaUrl = parseResolve(baseUrl, line.substringBefore('|'), hasExtInf || isMasterPlaylist)
                        if ('|' in line) {
                            for (part in line.substringAfter('|').split('&')) {
                                parseHeader(
                                    pendingHeaders,
                                    decodeValue(part.substringBefore('=')),
                                    decodeValue(part.substringAfter('=', ""))
                                )
                            }
                        }
                        if (mediaUrl != null) {
                            // A line whose URL cannot be resolved is dropped but still resets the
                            // pending state below; toMap copies the headers before the clear()
                            // empties them.
                            emit(Channel(pendingName.ifBlank { "Sans nom" }, pendingGroup.ifBlank { "Autres" }, pendingLogo, mediaUrl, pendingHeaders.toMap()))
                        }
                    }
                    pendingName = ""; pendingGroup = ""; pendingLogo = null
                    hasExtInf = false; pendingHeaders.clear()
                }
            }
        }
        if (isMediaPlaylist && baseUrl != null) {
            emit(Channel("Flux HLS", "Autres", null, baseUrl, mimeType = "application/x-mpegURL"))
        }
    }

    private fun decodeValue(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun parseHeader(headers: LinkedHashMap<String, String>, key: String, value: String) {
        val standardKey = when (key.lowercase()) {
            "user-agent", "http-user-agent" -> "User-Agent"
            "referer", "referrer", "http-referrer", "http-referer" -> "Referer"
            "origin", "http-origin" -> "Origin"
            "cookie", "http-cookie" -> "Cookie"
            else -> return
        }
        // Only the four known headers, under their aliases, are kept, and only for non-blank
        // values made solely of printable ASCII codes 32..126.
        if (value.isNotBlank() && value.all { it.code in 32..126 }) headers[standardKey] = value
    }

    private fun parseResolve(baseUrl: String?, value: String, allowRelative: Boolean): String? {
        val cleaned = value.trim().removeSurrounding("\"").removeSurrounding("'")
        if (cleaned.isBlank()) return null
        if (cleaned.startsWith('<') || cleaned.startsWith('{') || cleaned.startsWith('[')) return null
        if (cleaned.startsWith("rtsp://", ignoreCase = true)) return cleaned
        cleaned.toHttpUrlOrNull()?.let { return it.toString() }
        if (!allowRelative || Regex("""^[a-zA-Z][a-zA-Z0-9+.-]*:""").containsMatchIn(cleaned)) return null
        return baseUrl?.toHttpUrlOrNull()?.resolve(cleaned)?.toString()
    }
}
