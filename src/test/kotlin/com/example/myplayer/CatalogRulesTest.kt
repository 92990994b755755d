/*
 * Exercises the catalogue layer directly, with no screen, against the local ProviderServer. It
 * covers M3U parsing into Channel rows, PlaylistLoader.open choosing between parsing a list and
 * the API fallback, CatalogStore freshness markers and paging, Epg.text, and the messages thrown
 * for refused accounts. clear runs clearCache before each test, so freshness checks see only what
 * that test imported. az switches the shared sortAz flag back off afterwards, so an A–Z order set
 * in one test cannot reorder pages in another.
 */
package com.example.myplayer

import java.io.StringReader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ProviderServer

/** The rules the catalogue rests on: M3U parsing, openPlaylist's fallbacks, the store, the guide's text, error paths. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val base = ProviderServer.base
    private val store get() = PlaylistLoader.store
    /**
     * The m3u kind carries only the list address; server, user and password stay null.
     */
    private fun m3u(url: String) = PlaylistInfo(3, "List", "m3u", url, null, null, null)
    /**
     * The xtream kind carries no list address, only the ProviderServer base and the given
     * credentials.
     */
    private fun xtream(user: String, pass: String) = PlaylistInfo(4, "X", "xtream", null, base, user, pass)
    /**
     * Reads page 0 with an empty search, optionally limited to one group.
     */
    private fun rows(ref: CatalogRef, group: String? = null) = runBlocking { PlaylistLoader.page(ref, "", group, 0).items }
    /**
     * Returns the message of what block threw; the two !! fail the test with a
     * NullPointerException if block succeeds or throws without a message.
     */
    private fun failure(block: suspend () -> Unit) = runCatching { runBlocking { block() } }.exceptionOrNull()!!.message!!

    @Before
    fun clear() = runBlocking { PlaylistLoader.clearCache() }

    @After
    fun az() { CatalogStore.sortAz = false }

    @Test
    fun m3uParsingKeepsAttributesTitlesHeadersAndResolvesAgainstTheBase() {
        // trimMargin cuts each line up to its |; the final udp line has no #EXTINF before it.
        val list = """
            |#EXTM3U
            |#EXTINF:-1 tvg-id="a" tvg-logo="logos/a.png" group-title="News, World",Channel A
            |#EXTVLCOPT:http-user-agent=Box/2
            |#EXTVLCOPT:http-referrer=http://ref.example/
            |a.ts
            |#EXTINF:-1 tvg-name='Name B' group-title=Films,
            |http://cdn.example/movie/u/p/7.mp4|User-Agent=My%20Agent&Referer=http://r.example/&X-Other=1
            |#EXTINF:-1,Show S01 E02
            |/series/u/p/9.mkv
            |udp://239.0.0.1:1234
            |""".trimMargin()
        val out = ArrayList<Channel>()
        // baseUrl is the address the list came from: a.ts and logos/a.png resolve against its
        // directory, /series/... against its host.
        M3uParser.parse(StringReader(list), baseUrl = "http://final.example/lists/x.m3u") { out += it }
        // The comma inside the quoted group-title stays in the group. The #EXTVLCOPT lines become
        // headers. Name B comes from tvg-name because the title after the comma is empty. The pipe
        // suffix becomes headers with %20 decoded and X-Other dropped. The entry with no group
        // gets Autres, and the bare udp line yields no channel.
        assertEquals(listOf(
            Channel("Channel A", "News, World", "http://final.example/lists/logos/a.png", "http://final.example/lists/a.ts",
                mapOf("User-Agent" to "Box/2", "Referer" to "http://ref.example/")),
            Channel("Name B", "Films", null, "http://cdn.example/movie/u/p/7.mp4",
                mapOf("User-Agent" to "My Agent", "Referer" to "http://r.example/")),
            Channel("Show S01 E02", "Autres", null, "http://final.example/series/u/p/9.mkv"),
        ), out)
        // Here a.ts counts as live, the /movie/ path as movie and the /series/ path as episode.
        assertEquals(listOf("live", "movie", "episode"), out.map(M3uParser::kind))
    }

    @Test
    fun getPhpLinkThatOpensTheApiUsesIt() = runBlocking {
        // A get.php link carrying username and password in its query.
        val p = m3u("$base/get.php?username=demo&password=demo123&type=m3u_plus")
        val ref = PlaylistLoader.open(p, "live")
        // Although the playlist is of the m3u kind, its rows are marked as coming from the API
        // fallback, and no m3u import is recorded.
        assertTrue(store.fresh(ref.source, "xtream-fallback"))
        assertFalse(store.fresh(ref.source, "m3u"))
        // Stream addresses are built as base/live/user/pass/id.m3u8 from the link's credentials.
        assertEquals("$base/live/demo/demo123/101.m3u8", rows(ref, "News").first().url)
    }

    @Test
    fun m3uErrorPageAfterARedirectFallsBackToTheApi() = runBlocking {
        // Per the test name, this address leads after a redirect to an error page instead of a
        // list, yet open still succeeds.
        val ref = PlaylistLoader.open(m3u("$base/lists/error.m3u"), "movie")
        assertTrue(store.fresh(ref.source, "xtream-fallback"))
        assertEquals(listOf("$base/movie/apionly/api123/201.mp4", "$base/movie/apionly/api123/202.mp4"),
            rows(ref, "Action").map { it.url })
        // The second open reads the fresh fallback rows without asking again.
        assertEquals(ref, PlaylistLoader.open(m3u("$base/lists/error.m3u"), "movie"))
    }

    @Test
    fun m3uListsResolveRelativeAddressesAndOpenRawGzip() = runBlocking {
        // The expected address uses localhost, so entries resolved against the address the list
        // was finally served from, not the one in the playlist.
        val rel = PlaylistLoader.open(m3u("$base/lists/go"), "live")
        val host = base.replace("127.0.0.1", "localhost")
        val info = rows(rel, "News").single { it.name == "Info 24" }
        assertEquals("$host/live/demo/demo123/104.ts", info.url)
        assertEquals(mapOf("User-Agent" to "MiPlayer-Test/1.0", "Referer" to "http://127.0.0.1/"), info.headers)
        // This time the list itself was parsed, so the m3u marker is fresh.
        assertTrue(store.fresh(rel.source, "m3u"))
        // A gzip-compressed list: open reads it and files movies and series under their own kinds.
        val gz = m3u("$base/lists/playlist.m3u.gz")
        assertEquals(listOf("Action", "Comedy"), PlaylistLoader.groups(PlaylistLoader.open(gz, "movie")))
        val series = PlaylistLoader.open(gz, "series")
        assertEquals(listOf("City Lights", "Star Station"), rows(series).map { it.name })
        // allEpisodes lists the episodes of the first series row from the same list; City Lights
        // has five.
        val eps = PlaylistLoader.allEpisodes(gz, rows(series).first().series())
        assertEquals(listOf("City Lights S01 E01", "$base/series/demo/demo123/3011.mp4"), eps.first().let { listOf(it.name, it.url) })
        assertEquals(5, eps.size)
    }

    @Test
    fun storeFreshnessAndCategoryMarkers() = runBlocking {
        val p = xtream("demo", "demo123")
        // Imports only live category 2, titled Sports, instead of the whole live list.
        val ref = PlaylistLoader.openCategory(p, "live", "2", "Sports")
        assertEquals(listOf("Sports"), PlaylistLoader.groups(ref))
        assertEquals(listOf("Demo Sport"), rows(ref, "Sports").map { it.name })
        // Markers are keyed kind:cat:id: only the opened category is fresh, not category 1 nor the
        // full live import.
        assertTrue(store.fresh(ref.source, "live:cat:2"))
        assertFalse(store.fresh(ref.source, "live:cat:1"))
        assertFalse(store.fresh(ref.source, "live"))
        // A marker older than 30 minutes, or from the future, is not fresh.
        for (at in listOf(-31 * 60_000L, 60_000L)) {
            // Rewrites every imports row's updated time in SQLite to now plus at.
            store.writableDatabase.execSQL("UPDATE imports SET updated=?", arrayOf<Any>(System.currentTimeMillis() + at))
            assertFalse(store.fresh(ref.source, "live:cat:2"))
        }
    }

    @Test
    fun pagesPinnedOrderAzSortAndSearchEscaping() = runBlocking {
        // The 247 channels are named in reverse, Ch 246 with url u0 first, so id order and name
        // order disagree.
        store.replace("s", "live", listOf("live")) { w ->
            repeat(247) { w.add("live", "Ch %03d".format(246 - it), "G", null, "u$it") }
            w.add("live", "50%_Off Deals", "H", null, "x1")
            w.add("live", "50 Percent Offers", "H", null, "x2")
            w.add("live", "500 Office", "H", null, "x3")
        }
        val ref = CatalogRef("s", "live")
        // 250 rows in pages of 100 give 100, 100 and 50.
        assertEquals(listOf(100, 100, 50), (0..2).map { PlaylistLoader.page(ref, "", null, it).items.size })
        // An index past the end returns the last page, not an empty one.
        assertEquals(PlaylistLoader.page(ref, "", null, 2), PlaylistLoader.page(ref, "", null, 9))
        // Pinned urls come first in the order given, then the rest of group G by id.
        val pinned = PlaylistLoader.page(ref, "", "G", 0, listOf("u5", "u2")).items.map { it.url }
        assertEquals(listOf("u5", "u2", "u0", "u1", "u3"), pinned.take(5))
        // One placeholder per pinned url plus the values to bind; pinning applies only to live, so
        // movie gets plain id order.
        assertEquals("CASE url WHEN ? THEN 0 WHEN ? THEN 1 ELSE 2 END, id" to listOf("a", "b"), store.orderClause("live", listOf("a", "b")))
        assertEquals("id" to emptyList<String>(), store.orderClause("movie", listOf("a")))
        CatalogStore.sortAz = true
        // With sortAz the pinned u5 still leads, then names A–Z: Ch 000 (u246), Ch 001.
        assertEquals(listOf("u5", "Ch 000", "Ch 001"), PlaylistLoader.page(ref, "", "G", 0, listOf("u5")).items.let {
            listOf(it[0].url, it[1].name, it[2].name) })
        // % and _ match literally and case-insensitively: _off matches only where an underscore
        // precedes Off, not 50 Percent Offers or 500 Office.
        assertEquals(listOf("50%_Off Deals"), PlaylistLoader.page(ref, "50%_Off", null, 0).items.map { it.name })
        assertEquals(listOf("50%_Off Deals"), PlaylistLoader.page(ref, "_off", null, 0).items.map { it.name })
    }

    @Test
    fun epgTextDecodesBase64ButKeepsPlainWords() {
        // Base64 input is decoded after trimming the blanks around it.
        assertEquals("News at Noon", Epg.text("TmV3cyBhdCBOb29u"))
        assertEquals("Journal télévisé", Epg.text(" Sm91cm5hbCB0w6lsw6l2aXPDqQ== "))
        // Plain words stay as they are, even where, like AAAA or Football, their letters and
        // length would also pass as Base64.
        listOf("News", "Kids", "Star", "Football", "AAAA", "Sport 24").forEach { assertEquals(it, Epg.text(it)) }
    }

    @Test
    fun expiredAccountAndWrongPasswordFailWithReadableMessages() {
        // An expired account fails with its status and expiry date, which isExpiredMessage
        // recognises.
        val expired = failure { PlaylistLoader.open(xtream("old", "old123"), "live") }
        assertEquals("Statut du compte : Expired — Expiré le 2024-06-01", expired)
        assertTrue(isExpiredMessage(expired))
        val wrong = failure { PlaylistLoader.open(xtream("demo", "nope"), "live") }
        // A wrong password ends in HTTP 401, reported with the server's host.
        assertEquals("Le serveur 127.0.0.1 a refusé la requête (HTTP 401). Vérifiez le lien ou contactez le fournisseur.", wrong)
        assertFalse(isExpiredMessage(wrong))
        // A get.php link with the same wrong password fails with exactly the same message.
        assertEquals(wrong, failure { PlaylistLoader.open(m3u("$base/get.php?username=demo&password=nope&type=m3u_plus"), "live") })
    }
}
