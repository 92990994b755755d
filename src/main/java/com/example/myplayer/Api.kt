package com.example.myplayer

import java.io.Reader
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.dnsoverhttps.DnsOverHttps
import okio.GzipSource
import okio.buffer
import org.json.JSONObject

/** Couche HTTP streaming : les playlists sont lues au fil de l'eau.
 *
 * Clients :
 *   - http       : métadonnées, DNS avec repli DoH.
 *   - playback   : flux vidéo — forcé en HTTP/1.1.
 *   - deviceHttp : vérification de licence, timeouts serrés.
 *   - images     : logos — forcé en HTTP/1.1, UA de navigateur.
 */
object Api {

    // ── DNS résilient ────────────────────────────────────────────────────
    // Si le DNS système ne résout pas un nom (UnknownHostException), on
    // bascule sur du DNS-over-HTTPS (DoH) via Cloudflare puis Google.
    //
    // Le client "bootstrap" sert UNIQUEMENT à joindre les serveurs DoH ;
    // ses adresses sont figées en dur (pas de résolution DNS).
    private val bootstrapClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * getByName on IP literals does no lookup, so reaching the DoH servers never depends on the
     * DNS they replace.
     */
    private val doh: List<DnsOverHttps> = listOf(
        "https://cloudflare-dns.com/dns-query" to listOf("1.1.1.1", "1.0.0.1"),
        "https://dns.google/dns-query"         to listOf("8.8.8.8", "8.8.4.4"),
    ).map { (url, ips) ->
        DnsOverHttps.Builder()
            .client(bootstrapClient)
            .url(url.toHttpUrl())
            .bootstrapDnsHosts(ips.map { InetAddress.getByName(it) })
            .build()
    }

    private val resilientDns: Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // 1) DNS système (chemin normal)
            try {
                // Only UnknownHostException triggers the DoH fallback; other failures propagate
                // unchanged.
                return Dns.SYSTEM.lookup(hostname)
            } catch (first: UnknownHostException) {
                // 2) Repli DoH
                for (resolver in doh) {
                    try {
                        val addrs = resolver.lookup(hostname)
                        // An empty answer counts as a miss and the next resolver is tried.
                        if (addrs.isNotEmpty()) return addrs
                    } catch (_: Throwable) { /* essaie le suivant */ }
                }
                // Rethrowing the system exception keeps its message for describe().
                throw first   // nom vraiment introuvable partout
            }
        }
    }

    val http: OkHttpClient = OkHttpClient.Builder()
        // DNS système avec repli DoH.
        .dns(resilientDns)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // ── Client des flux vidéo ────────────────────────────────────────────
    // HTTP/1.1 forcé pour les flux vidéo.
    val playback: OkHttpClient = http.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // Relance transparente si la connexion meurt (flux long).
        .retryOnConnectionFailure(true)
        .build()

    /** Client dédié à la vérification de licence de l'appareil (MAC).
     *  Hérite de [http] (donc DNS avec repli DoH) mais avec des timeouts
     *  serrés. */
    private val deviceHttp: OkHttpClient = http.newBuilder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)   // borne absolue
        .build()

    /** Client DÉDIÉ aux logos.
     *  - HTTP/1.1 FORCÉ.
     *  - UA de navigateur : on écrase l'UA de lecteur et on n'accepte
     *    que des images. */
    val images: OkHttpClient = http.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        //    Dispatcher large : un onglet charge beaucoup de logos
        //    en même temps. OkHttp n'en lance que 5 par hôte par défaut.
        .dispatcher(Dispatcher().apply { maxRequests = 64; maxRequestsPerHost = 24 })
        .addInterceptor({ chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent",
                    "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                .header("Accept", "image/webp,image/*,*/*")
                .build()
            // Une seule nouvelle tentative en cas d'échec réseau.
            try { chain.proceed(req) } catch (e: java.io.IOException) { chain.proceed(req) }
        })
        .build()

    // Plusieurs User-Agent essayés dans l'ordre : lecteurs IPTV d'abord,
    // navigateur en dernier.
    private val agents = listOf(
        "VLC/3.0.18 LibVLC/3.0.18",                // VLC/LibVLC
        "IPTVSmartersPlayer",                      // IPTV Smarters
        "Mozilla/5.0 (Linux; Android 13)"          // navigateur en dernier
    )

    // User-Agent essayés dans l'ordre pour le site de licence.
    private val deviceAgents = listOf(
        "okhttp/4.12.0",
        "Mozilla/5.0 (Linux; Android 13)"
    )

    /**
     * A missing key, a blank value or the literal text "null" all map to null.
     */
    private fun str(o: JSONObject, k: String) = o.optString(k).takeIf { it.isNotBlank() && it != "null" }

    /** Interroge le site de licence avec le MAC de l'appareil.
     *  Le site est joint uniquement en HTTPS ; la première
     *  erreur rencontrée est remontée si tout échoue. */
    suspend fun device(mac: String): DeviceStatus {
        val bases = listOf("https://license.example/")
        var firstError: Exception? = null
        for (base in bases) {
            try {
                return deviceAt(base, mac)
            } catch (e: CancellationException) {
                // Must come before the generic Exception catch, otherwise cancellation would be
                // stored as firstError.
                throw e                      // ne JAMAIS avaler l'annulation
            } catch (e: Exception) {
                if (firstError == null) firstError = e
            }
        }
        throw firstError ?: IllegalStateException("Site de licence injoignable.")
    }

    private suspend fun deviceAt(base: String, mac: String): DeviceStatus {
        // base must end with "/" for this concatenation to form the path.
        val url = (base + "api/device.php")
            .toHttpUrl().newBuilder().addQueryParameter("mac", mac).build()
        // 2 shl 20 = 2,097,152 characters (chars, not bytes).
        return fetchWith(url.toString(), playlist = false, uaList = deviceAgents, client = deviceHttp) { reader, _ ->
            val txt = reader.readTextLimited(2 shl 20).trim()   // garde-fou : réponse ≤ 2 Mo
            // Une page HTML d'erreur n'est pas du JSON : on la signale
            // explicitement au lieu de planter le parse.
            require(txt.startsWith("{")) { "Le serveur ne renvoie pas du JSON valide." }
            val j = JSONObject(txt)
            // "ok" missing or false gives an IllegalStateException, which device() rethrows as its
            // first error.
            if (!j.optBoolean("ok")) error("Erreur du serveur de licence.")
            val pls = j.getJSONArray("playlists")
            DeviceStatus(
                mac = j.getString("mac"),
                deviceKey = j.getString("device_key"),
                licenseType = j.getString("license_type"),
                expiresAt = str(j, "expires_at"),
                active = j.getBoolean("active"),
                playlists = List(pls.length()) { i ->
                    val p = pls.getJSONObject(i)
                    // getInt/getString throw on a missing field, so one malformed entry fails the
                    // whole status.
                    PlaylistInfo(p.getInt("id"), p.getString("name"), p.getString("type"),
                        str(p, "url"), str(p, "host"), str(p, "username"), str(p, "password"))
                },
            )
        }
    }

    private fun Reader.readTextLimited(limit: Int): String {
        val out = StringBuilder()
        val buf = CharArray(8192)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            // Checked before appending, so a body of exactly limit chars is accepted and one more
            // char fails.
            require(out.length + n <= limit) { "Réponse de licence trop volumineuse." }
            out.append(buf, 0, n)
        }
        return out.toString()
    }

    /** Transforme une exception réseau en message lisible pour l'utilisateur. */
    internal fun describe(host: String, e: java.io.IOException): String = when (e) {
        is java.net.UnknownHostException -> "Impossible de trouver $host : vérifiez la connexion Internet."
        is java.net.SocketTimeoutException -> "$host ne répond pas (délai dépassé). Réessayez."
        is javax.net.ssl.SSLException -> "Connexion sécurisée impossible avec $host " +
            "(certificat HTTPS invalide ou expiré)."
        is java.net.ConnectException -> "Connexion refusée par $host."
        else -> "Connexion interrompue avec $host (${e.javaClass.simpleName}). Réessayez."
    }

    /** Ouvre une ressource en flux (pas de String géant). [consume] lit au fil de l'eau. */
    suspend fun <T> read(url: String, consume: (Reader) -> T): T =
        fetch(url, playlist = false) { r, _ -> consume(r) }

    /** Récupère une playlist M3U **en streaming**. [consume] reçoit le Reader
     *  et l'URL FINALE après redirections, pour résoudre les URL relatives
     *  par rapport au serveur réel. */
    suspend fun <T> readPlaylist(url: String, consume: (Reader, String) -> T): T =
        fetch(PlaylistAddress.clean(url), playlist = true, consume)

    /**
     * Metadata and playlists use the player agents on the DoH-backed client.
     */
    private suspend fun <T> fetch(url: String, playlist: Boolean, consume: (Reader, String) -> T): T =
        fetchWith(url, playlist, agents, http, consume)

    private suspend fun <T> fetchWith(
        url: String,
        playlist: Boolean,
        uaList: List<String>,
        client: OkHttpClient = http,
        consume: (Reader, String) -> T,
    ): T = withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Malformed URLs and non-http(s) schemes are turned into a user-facing
        // IllegalStateException.
        val target = try {
            url.toHttpUrl()
        } catch (e: IllegalArgumentException) {
            error("Adresse du serveur invalide.")
        }
        val host = target.host

        var invalid: InvalidPlaylist? = null   // dernier échec de validation de playlist
        var lastIo: java.io.IOException? = null

        for (ua in uaList) {
            // Arrêt immédiat si la coroutine a été annulée.
            coroutineContext.ensureActive()

            val call = client.newCall(
                Request.Builder()
                    .url(target)
                    .header("User-Agent", ua)
                    .header("Accept", "*/*")
                    .build()
            )

            // Annule l'appel bloquant si la coroutine est annulée.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                // UNDISPATCHED runs the watcher up to awaitCancellation before execute() starts,
                // so a cancellation arriving during the blocking call still reaches call.cancel(),
                // which makes execute() or the body read throw.
                try { awaitCancellation() }
                finally { call.cancel() }
            }

            try {
                val response = call.execute()
                // return@use closes the response and falls through to the next agent; on the last
                // agent a 401/403/406 is reported as a refusal instead.
                response.use { resp ->
                    // On ne retente que si un AUTRE agent reste à tester.
                    if (resp.code in listOf(401, 403, 406) && ua != uaList.last()) return@use

                    if (!resp.isSuccessful) throw ServerResponseException(
                        status = resp.code,
                        message = "Le serveur $host a refusé la requête (HTTP ${resp.code}). " +
                            "Vérifiez le lien ou contactez le fournisseur.",
                        responseUrl = resp.request.url.toString(),
                    )

                    // Le gzip d'une playlist est détecté par l'octet magique
                    // 1F 8B plutôt que par les headers.
                    val raw = resp.body ?: error("Réponse vide du serveur $host.")
                    // request(2) only fills the source's buffer without consuming it, so
                    // GzipSource still starts reading at the 1F 8B bytes.
                    val body = if (
                        playlist && raw.source().run {
                            // request(2) est faux si la réponse fait moins de 2 octets.
                            request(2) && buffer[0] == 0x1F.toByte() && buffer[1] == 0x8B.toByte()
                        }
                    ) GzipSource(raw.source()).buffer().asResponseBody(raw.contentType())
                    else raw

                    body.charStream().buffered().use { reader ->
                        if (playlist) {
                            // Lecture d'un échantillon puis retour au début du flux.
                            reader.mark(2048)
                            // Reading 1024 chars stays within the 2048-char mark limit, so reset()
                            // is guaranteed to rewind; a short read only inspects what arrived.
                            val head = CharArray(1024)
                            val n = reader.read(head)
                            reader.reset()
                            // trim() does not treat U+FEFF as whitespace, hence trim, drop the
                            // BOM, then trim again. An empty body gives "" and passes the check.
                            val s = if (n > 0) String(head, 0, n).trim()
                                .removePrefix("\uFEFF").trimStart() else ""
                            // Une page HTML ou du JSON n'est pas une playlist M3U.
                            if (s.startsWith('<') || s.startsWith('{') || s.startsWith('['))
                                throw InvalidPlaylist(
                                    "Le serveur renvoie une page d’erreur au lieu du fichier M3U. " +
                                    "Vérifiez le lien et l’abonnement.",
                                    responseUrl = resp.request.url.toString(),
                                )
                        }
                        // On transmet l'URL finale (après redirections).
                        return@withContext consume(reader, resp.request.url.toString())
                    }
                }
            } catch (e: InvalidPlaylist) {
                // Pour une playlist, on essaie l'agent suivant ; au dernier
                // agent, l'erreur remonte.
                if (!playlist || ua == uaList.last()) throw e
                // Kept so the rejection, not a later agent's network error, is what the caller
                // sees.
                invalid = e
            } catch (e: java.io.IOException) {
                // After call.cancel() the failure surfaces as an IOException; this rethrows it as
                // cancellation instead of recording it as a network error.
                coroutineContext.ensureActive()
                lastIo = e
            } finally {
                // The watcher never finishes by itself, so without this cancel withContext would
                // wait on it forever, even after the early return.
                watcher.cancel()
            }
        }
        // A rejected playlist takes precedence over a network error from any agent.
        invalid?.let { throw it }
        // Only the last network error is kept, and only its readable message survives, not the
        // exception itself.
        lastIo?.let { throw java.io.IOException(describe(host, it)) }
        // Reached only when no attempt recorded anything, for example with an empty uaList.
        error("Accès refusé par $host.")
    }
}
