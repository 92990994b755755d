/*
 * Drives the EPG and Catch-up screens through Compose against the local ProviderServer's demo
 * account, then checks PlaylistLoader.diagnose and clearCache directly. Screens load in the
 * background, so every check on loaded text goes through see, which polls for up to 20 s. gone
 * only inspects the current tree, so it is called after a see that proves the screen has updated.
 * The cache is emptied before each test so each screen fetches its rows anew.
 */
package com.example.myplayer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The EPG, Catch-up, Test Account and Clear Cache on the playlist-provider stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class CatalogScreensTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * The one Xtream playlist every test uses.
     */
    private val xtream = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.base, "demo", "demo123")

    @Before
    fun clear() = runBlocking { PlaylistLoader.clearCache() }

    /**
     * Substring matching finds texts that sit inside longer labels.
     */
    private fun see(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    @Test
    fun epgShowsCategoriesNowNextPagesAndSearch() {
        // Portal gets a lifetime DeviceStatus holding only this playlist.
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(xtream))) }
        rule.onNodeWithText("EPG").performClick()
        see("Info 24")
        // News, the first category, is shown with its channels; 1 / 1 is the page counter.
        listOf("News", "Sports", "Kids", "Demo News", "1 / 1").forEach { rule.onNodeWithText(it).assertExists() }
        // The NOW label, with two spaces after it, shows once the guide lines have loaded.
        see("NOW  ")
        rule.onNodeWithText("News at Noon", substring = true).assertExists()
        rule.onNodeWithText("Business Today", substring = true).assertExists()
        // Switching category replaces the list, so Demo News leaves it.
        rule.onNodeWithText("Sports").performClick()
        see("Demo Sport")
        assertTrue(gone("Demo News"))
        see("Sports Desk")
        // A search with no match shows the empty text.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        see("Nothing here")
        rule.onNodeWithText("News").performClick()
        // Replacing zzz with info finds Info 24 regardless of case and leaves Demo News out.
        rule.onNode(hasSetTextAction()).performTextReplacement("info")
        see("Info 24")
        assertTrue(gone("Demo News"))
    }

    @Test
    fun catchupPlaysAnArchivedSlotTheProviderServes() {
        var played: Channel? = null
        rule.setContent { CatchupScreen(xtream, onBack = {}, onPlay = { played = it }) }
        // Only channels with an archive are listed, each with its depth in days; Kids Toons has
        // none.
        see("Demo News · 3 d")
        rule.onNodeWithText("Demo Sport · 1 d").assertExists()
        assertTrue(gone("Kids Toons"))
        rule.onNodeWithText("Demo News · 3 d").performClick()
        see("World Report")
        // Late News ran 25 h ago: it sits under the previous day's chip.
        val lateDay = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format((System.currentTimeMillis() / 1_800_000 * 1800 - 1500 * 60) * 1000)
        // Day chips are labelled in the device locale, so the date is reformatted before the
        // click.
        rule.onNodeWithText(SimpleDateFormat("EEE dd MMM", Locale.getDefault())
            .format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(lateDay)!!)).performClick()
        see("Late News")
        rule.onNodeWithText("Late News").performClick()
        val ch = played!!
        assertEquals("Late News" to "Demo News", ch.name to ch.group)
        // The address holds the credentials, 60, a yyyy-MM-dd:HH-mm stamp and stream 101.
        assertTrue(ch.url, Regex("""${ProviderServer.base}/timeshift/demo/demo123/60/\d{4}-\d\d-\d\d:\d\d-\d\d/101\.ts""").matches(ch.url))
        // The address is fetched to show the server really serves it as MPEG-TS.
        Api.http.newCall(Request.Builder().url(ch.url).build()).execute().use {
            assertEquals(200, it.code)
            assertEquals("video/mp2t", it.header("Content-Type"))
        }
    }

    @Test
    fun testAccountReadsTheAccountAndClearCacheEmptiesTheStore() = runBlocking {
        // diagnose reports the account as four lines: status, expiry, connections in use out of
        // the maximum, and trial.
        assertEquals("Statut du compte : Active\nExpiration : 2100-01-01\nConnexions : 0 / 2\nEssai : non",
            PlaylistLoader.diagnose(xtream))
        val ref = PlaylistLoader.open(xtream, "live")
        assertEquals(listOf("Kids", "News", "Sports"), PlaylistLoader.groups(ref))
        // After clearCache the same ref finds no groups and no rows.
        PlaylistLoader.clearCache()
        assertEquals(emptyList<String>(), PlaylistLoader.groups(ref))
        assertEquals(0, PlaylistLoader.page(ref, "", null, 0).total)
    }
}
