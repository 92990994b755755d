package com.example.myplayer

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The Playlists screen and its form, and an expired provider account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp") // a TV screen: every Home tile and playlist card in view
class PlaylistsTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun status(vararg p: PlaylistInfo) = DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, p.toList())
    /**
     * Replaces the whole text of the field labelled label, so an earlier entry does not stay in
     * front of the new one.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    /**
     * Reads back what was saved, so the assertions check storage and not only the screen.
     */
    private fun names() = LocalPlaylists(ctx).all().map { it.name }

    @Test
    fun addValidateEditDeleteAndSelectPlaylists() {
        val base = ProviderServer.start().base
        rule.setContent { Portal(status()) }
        // No playlist at all: the program opens on Playlists.
        rule.onNodeWithText("No playlist. Tap Add Playlist.").assertExists()
        rule.onNodeWithText("Add Playlist").performClick()
        type("Playlist name", "Demo M3U")
        // The field is still empty here, so plain text input is enough; later changes use
        // replacement.
        rule.onNodeWithText("M3U URL").performTextInput("not a link")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Saisissez un lien M3U http:// ou https:// valide.").assertExists()
        // The rejected link saved nothing, and the form stays open so the M3U URL field can be
        // corrected.
        assertEquals(emptyList<String>(), names())
        // The link is pasted with escaped ampersands; the saved URL checked below has them undone.
        type("M3U URL", "$base/get.php?username=demo&amp;password=demo123&amp;type=m3u_plus")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Demo M3U").assertExists()

        rule.onNodeWithText("Add Playlist").performClick()
        rule.onNodeWithText("Xtream").performClick()
        type("Playlist name", "Demo")
        type("Server (http://host:port)", base)
        type("Username", "demo")
        type("Password", "demo123")
        rule.onNodeWithText("Save").performClick()
        // The new card shows its type in capitals.
        rule.onNodeWithText("XTREAM").assertExists()
        assertEquals(listOf("Demo M3U", "Demo"), names())
        assertEquals("$base/get.php?username=demo&password=demo123&type=m3u_plus", LocalPlaylists(ctx).all()[0].url)

        // Cards follow the order they were added, so index 0 is Demo M3U. Below, the second Delete
        // removes Demo at once, with no further tap before the names are checked.
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.onNodeWithText("Edit Playlist").assertExists()
        type("Playlist name", "Renamed")
        rule.onNodeWithText("Save").performClick()
        rule.onAllNodesWithText("Delete")[1].performClick()
        assertEquals(listOf("Renamed"), names())
        rule.onNodeWithText("Demo").assertDoesNotExist()

        // Tapping a playlist makes it the current one and goes back Home, which names it.
        rule.onNodeWithText("Renamed").performClick()
        rule.onNodeWithText("Change Playlist").assertExists()
        rule.onNodeWithText("Renamed").assertExists()
    }

    @Test
    fun expiredProviderAccountShowsExpiredScreenWithItsDate() {
        val base = ProviderServer.start().base
        val old = PlaylistInfo(3, "Old", "m3u", "$base/get.php?username=old&password=old123&type=m3u_plus", null, null, null)
        rule.setContent { Portal(status(old)) }
        rule.onNodeWithText("EPG").performClick()
        val notice = "Playlist expired. Contact your reseller or contact support to renew it."
        // The catalogue only loads once the EPG is opened, so the test waits for the notice.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Expired on 2024-06-01").assertExists()
        // Reload clears the catalogue cache and loads again: still expired.
        rule.onNodeWithText("Reload playlist").performClick()
        // Waiting for the notice to go and then come back makes sure the second notice comes from
        // the new load, not from the one before the reload.
        rule.waitUntil(20_000) { rule.onAllNodesWithText(notice).fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(20_000) { rule.onAllNodesWithText(notice).fetchSemanticsNodes().isNotEmpty() }
        // Dismissing the notice leaves the expired screen with Reload Portal and no notice.
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Reload Portal").assertExists()
        rule.onNodeWithText(notice).assertDoesNotExist()
    }
}
