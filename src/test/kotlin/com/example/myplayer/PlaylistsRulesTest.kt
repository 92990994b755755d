/*
 * Checks the rules behind the Playlists form without any screen. PlaylistAddress cleans pasted
 * links, reads Xtream credentials and the live extension out of get.php or player_api.php links,
 * and turns entries into a normalised form or an IllegalArgumentException whose message the form
 * shows. LocalPlaylists then stores valid entries under negative ids. Small builders make M3U and
 * Xtream entries, so each assertion changes only one field.
 */
package com.example.myplayer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the Playlists form: address clean-up, Xtream detection, validation, local ids. */
@RunWith(RobolectricTestRunner::class)
class PlaylistsRulesTest {
    private fun m3u(url: String?, name: String = "") = PlaylistInfo(0, name, "m3u", url, null, null, null)
    /**
     * The blank name lets validation fill in its default name; user and password default to
     * non-empty values so that a test can blank just one of them.
     */
    private fun xt(host: String?, user: String? = "u", pass: String? = "p") = PlaylistInfo(0, " ", "xtream", null, host, user, pass)
    /**
     * Fails the test unless validation throws IllegalArgumentException, and returns that
     * exception's message as the form would show it.
     */
    private fun message(p: PlaylistInfo) = assertThrows(IllegalArgumentException::class.java) { PlaylistAddress.validate(p) }.message

    @Test
    fun cleanUndoesPastedForms() {
        // Every pasted variant below must come back as exactly this link: surrounding spaces,
        // quotes, angle brackets, a Markdown link, escaped or doubly escaped ampersands and a
        // fully percent-encoded copy are all undone; each variant is passed as the assertion
        // message, so a failure names it.
        val want = "http://h:8080/get.php?username=u&password=p"
        listOf(
            " http://h:8080/get.php?username=u&amp;password=p ",
            "http://h:8080/get.php?username=u&#38;password=p",
            "http://h:8080/get.php?username=u&#x26;password=p",
            "http://h:8080/get.php?username=u&#038;password=p",
            "http://h:8080/get.php?username=u&amp;amp;password=p",
            "[my list](http://h:8080/get.php?username=u&amp;password=p)",
            "\"http://h:8080/get.php?username=u&password=p\"",
            "<http://h:8080/get.php?username=u&password=p>",
            "http%3A%2F%2Fh%3A8080%2Fget.php%3Fusername%3Du%26password%3Dp",
        ).forEach { assertEquals(it, want, PlaylistAddress.clean(it)) }
    }

    @Test
    fun xtreamReadsGetPhpAndPlayerApiLinksOnly() {
        // The host keeps the path before get.php, and the escaped ampersand is undone before the
        // query is read, so the password comes out as p.
        val fromGet = PlaylistAddress.xtream(m3u("http://h:8080/sub/get.php?username=u&amp;password=p&type=m3u_plus"))!!
        assertEquals(listOf("xtream", "http://h:8080/sub", "u", "p"), listOf(fromGet.type, fromGet.host, fromGet.username, fromGet.password))
        // A player_api.php link gives the address up to that file, here with its trailing slash.
        assertEquals("http://h:8080/", PlaylistAddress.xtream(m3u("http://h:8080/player_api.php?username=u&password=p"))!!.host)
        // Only those two file names count; any other link, an empty password or no link at all
        // gives null.
        assertNull(PlaylistAddress.xtream(m3u("http://h:8080/list.m3u?username=u&password=p")))
        assertNull(PlaylistAddress.xtream(m3u("http://h:8080/get.php?username=u&password=")))
        assertNull(PlaylistAddress.xtream(m3u(null)))
    }

    @Test
    fun liveExtensionFollowsOutput() {
        // The output parameter is read after escaped ampersands are undone; ts and MPEGTS both
        // give ts, while m3u8 or no output at all gives m3u8.
        assertEquals("ts", PlaylistAddress.liveExtension(m3u("http://h/get.php?username=u&amp;password=p&amp;output=ts")))
        assertEquals("ts", PlaylistAddress.liveExtension(m3u("http://h/get.php?output=MPEGTS")))
        assertEquals("m3u8", PlaylistAddress.liveExtension(m3u("http://h/get.php?output=m3u8")))
        assertEquals("m3u8", PlaylistAddress.liveExtension(m3u("http://h/get.php")))
    }

    @Test
    fun validateNormalisesOrNamesWhatIsWrong() {
        // A blank name becomes the default name, and the link is trimmed and unescaped.
        val list = PlaylistAddress.validate(m3u(" http://h/a.m3u?x=1&amp;y=2 ", " "))
        assertEquals(listOf("Ma playlist", "http://h/a.m3u?x=1&y=2"), listOf(list.name, list.url))
        assertEquals("Saisissez un lien M3U http:// ou https:// valide.", message(m3u("ftp://h/a.m3u")))
        val server = PlaylistAddress.validate(xt("h:8080/player_api.php", user = " u "))
        assertEquals(listOf("Mon serveur", "http://h:8080/", "u"), listOf(server.name, server.host, server.username))
        // A trailing slash is dropped from a plain path.
        assertEquals("https://h/panel", PlaylistAddress.validate(xt("https://h/panel/")).host)
        assertEquals("Adresse du serveur invalide.", message(xt("http://")))
        // A missing password gets the message that names all three fields.
        assertEquals("Saisissez le serveur, le nom d’utilisateur et le mot de passe.", message(xt("h:8080", pass = "")))
    }

    @Test
    fun localIdsCountDownFromMinus1000AndBadEntriesSaveNothing() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val local = LocalPlaylists(ctx)
        // Ids count down from -1000 and are not reused: after -1000 is removed, the next add still
        // gets -1002.
        assertEquals(-1000, local.add(m3u("http://h/a.m3u", "A")).id)
        assertEquals(-1001, local.add(xt("h", "u", "p")).id)
        local.remove(-1000)
        assertEquals(-1002, local.add(m3u("http://h/b.m3u", "B")).id)
        // Update replaces the entry with the same id. The bad update below throws and leaves C
        // stored, and the failing add stores nothing.
        local.update(m3u("http://h/c.m3u", "C").copy(id = -1002))
        assertThrows(IllegalArgumentException::class.java) { local.update(m3u("bad", "D").copy(id = -1002)) }
        assertThrows(IllegalArgumentException::class.java) { local.add(xt("h", pass = null)) }
        assertEquals(listOf(-1001 to "Mon serveur", -1002 to "C"), local.all().map { it.id to it.name })
        // A stored list whose only entry has just an id reads back as an empty list rather than
        // throwing.
        ctx.getSharedPreferences("local-playlists", Context.MODE_PRIVATE).edit().putString("items", "[{\"id\":1}]").commit()
        assertEquals(emptyList<PlaylistInfo>(), local.all())
    }
}
