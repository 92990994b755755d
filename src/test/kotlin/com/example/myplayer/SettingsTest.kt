package com.example.myplayer

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The Settings tiles and their dialogs; then the hiding rule. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class SettingsTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Fills the dialog's one text field and confirms; onNode fails if more or fewer than one such
     * field is on screen.
     */
    private fun pin(p: String) { rule.onNode(hasSetTextAction()).performTextReplacement(p); click("OK") }
    /**
     * Waits up to 20 seconds for any node whose text contains text, for answers that come over the
     * network.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsChangeParentalSortSubtitlesAndHiddenCategories() {
        val demo = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.start().base, "demo", "demo123")
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(demo))) }
        click("Settings")
        // Parental control: a new PIN turns it on; a wrong PIN leaves it on; the right one turns it off.
        click("Parental Control")
        rule.onNodeWithText("Create a 4-digit PIN").assertExists()
        // The first PIN both creates the PIN and turns control on.
        pin("1234")
        rule.onNodeWithText("ON").assertExists()
        click("Parental Control")
        pin("0000")
        rule.onNodeWithText("Wrong PIN").assertExists()
        // A wrong PIN leaves control on in storage too, not only on screen.
        assertTrue(prefs.parental)
        pin("1234")
        rule.onNodeWithText("OFF").assertExists()
        assertFalse(prefs.parental)

        click("Live Channel Sort")
        rule.onNodeWithText("A – Z").assertExists()
        click("Time Format")
        rule.onNodeWithText("24 hours").assertExists()
        // One tap on each tile leaves both options stored as on.
        assertTrue(prefs.sortAz && prefs.clock24)

        click("Subtitle Settings")
        click("150%"); click("Yellow"); click("Off")
        rule.onNodeWithText("Subtitle preview").assertExists()
        click("Save")
        // Picking a size, a colour and the Off option, then saving, stores exactly this style.
        assertEquals(SubStyle(150, 1, false), prefs.subStyle())

        click("Test Account")
        waitFor("Statut du compte : Active")
        click("OK")

        // Hiding a live category: the tile counts it and the EPG sidebar no longer lists it.
        val noneHidden = { rule.onAllNodesWithText("None hidden").fetchSemanticsNodes().size }
        // Three tiles show None hidden before any category is hidden; afterwards only two do, and
        // the live tile counts one.
        assertEquals(3, noneHidden())
        click("Hide Live Categories")
        waitFor("Sports")
        click("Sports"); click("Save")
        rule.onNodeWithText("1 hidden").assertExists()
        assertEquals(2, noneHidden())
        // The hidden names are stored per kind, here under live.
        assertEquals(setOf("Sports"), prefs.hidden("live"))
        rule.onNodeWithContentDescription("Back").performClick()
        click("EPG")
        // The test waits for Kids so the categories have loaded before it checks that Sports is
        // absent.
        waitFor("Kids")
        assertTrue(rule.onAllNodesWithText("Sports").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun hiddenByListOrAsAdultWhileParentalIsOn() {
        // The list rule matches exact, case-sensitive names and keeps each kind apart.
        prefs.setHidden("live", setOf("Sports"))
        assertTrue(prefs.isHidden("live", "Sports"))
        assertFalse("hidden per kind", prefs.isHidden("movie", "Sports"))
        assertFalse("exact names only", prefs.isHidden("live", "sports"))
        // Adult-looking names are not hidden before parental control is on, and all of them are
        // hidden once it is.
        val adult = listOf("XXX Night", "Adult Movies", "18+ Club", "Club 18 +", "Erotic Cinema")
        assertTrue(adult.none { prefs.isHidden("live", it) })
        prefs.parental = true
        assertTrue(adult.all { prefs.isHidden("live", it) })
        // A bare 18 without a plus sign is not taken as adult.
        assertFalse(prefs.isHidden("live", "Kids 18"))
    }
}
