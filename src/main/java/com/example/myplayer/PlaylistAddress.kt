package com.example.myplayer

import java.net.URLDecoder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Canonicalises saved playlist addresses. Xtream accounts are reduced to a root
 * server plus credentials.
 */
object PlaylistAddress {

    /** Reads the `output` query parameter of the playlist address. */
    fun liveExtension(p: PlaylistInfo): String {
        val output = p.url?.let { clean(it) }?.toHttpUrlOrNull()?.queryParameter("output")?.lowercase()
        return if (output != "ts" && output != "mpegts") "m3u8" else "ts"
    }

    /** Clean up a user-entered address. */
    fun clean(raw: String): String {
        var value = raw.trim()
            .trim(*charArrayOf())
            .trim()
        // Accept Markdown links by keeping the destination.
        if (value.startsWith('[') && value.contains("](")) {
            value = value.substringAfter("](").removeSuffix(")").trim()
        }
        value = value.removeSurrounding("\"").removeSurrounding("'").removeSurrounding("<", ">")
        // Three replacement passes.
        repeat(3) {
            value = value
                .replace("&amp;", "&", ignoreCase = true)
                .replace("&#38;", "&")
                .replace("&#x26;", "&", ignoreCase = true)
                .replace("&#038;", "&", ignoreCase = true)
        }
        if (value.startsWith("http%3a", ignoreCase = true) ||
            value.startsWith("https%3a", ignoreCase = true)
        ) {
            value = runCatching {
                URLDecoder.decode(value, "UTF-8")
            }.getOrDefault(value)
        }
        return value.trim()
    }

    /**
     * Turn an address carrying non-blank `username` and `password` query
     * parameters into a root host plus credentials. Returns null for any other
     * address.
     */
    fun xtream(p: PlaylistInfo, address: String? = p.url): PlaylistInfo? {
        if (address == null) return null
        val url = clean(address).toHttpUrlOrNull() ?: return null
        val user = url.queryParameter("username")?.takeIf { it.isNotBlank() } ?: return null
        val password = url.queryParameter("password")?.takeIf { it.isNotBlank() } ?: return null
        val path = url.encodedPath.trimEnd(*charArrayOf())
        val file = path.substringAfterLast('/')
        if (!file.equals("get.php", true) && !file.equals("player_api.php", true)) {
            return null
        }
        val host = url.newBuilder()
            .encodedPath(path.substringBeforeLast('/').ifBlank { "/" })
            .query(null)
            .fragment(null)
            .build()
            .toString()
            .trimEnd(*charArrayOf())
        return p.copy(type = "xtream", host = host, username = user, password = password)
    }

    /**
     * Validate and normalise a playlist before it is saved. Throws
     * [IllegalArgumentException] with a user-facing message when the address or
     * the credentials are missing or invalid.
     */
    fun validate(p: PlaylistInfo): PlaylistInfo {
        if (p.type.equals("m3u", true)) {
            val parsed = requireNotNull(clean(p.url.orEmpty()).toHttpUrlOrNull()) {
                "Saisissez un lien M3U http:// ou https:// valide."
            }
            return p.copy(
                name = p.name.trim().ifBlank { "Ma playlist" },
                type = "m3u",
                url = parsed.toString(),
                host = null,
                username = null,
                password = null
            )
        }
        var srv = clean(p.host.orEmpty()).trimEnd(*charArrayOf())
        if (!srv.contains("://")) srv = "http://$srv"
        val srvParsed = requireNotNull(srv.toHttpUrlOrNull()) { "Adresse du serveur invalide." }
        if (srvParsed.host.isBlank() || p.username.orEmpty().isBlank() || p.password.orEmpty().isBlank()) {
            throw IllegalArgumentException(
                "Saisissez le serveur, le nom d’utilisateur et le mot de passe."
            )
        }
        var path = srvParsed.encodedPath.trimEnd(*charArrayOf())
        val endsWithDefault = path.substringAfterLast('/').lowercase()
            .let { it.isEmpty() || it == "player_api.php" }
        if (endsWithDefault) {
            path = path.substringBeforeLast('/')
        }
        val name = p.name.trim().ifBlank { "Mon serveur" }
        val rootHost = srvParsed.newBuilder().encodedPath(path.ifBlank { "/" }).query(null).fragment(null).build()
            .toString().trimEnd(*charArrayOf())
        return p.copy(
            name = name,
            type = "xtream",
            host = rootHost,
            username = p.username?.trim()
        )
    }
}
