/*
 * Checks how I18n picks the language: a picked language wins, otherwise the country of the
 * caller's address decides, through an answer cached in AppPrefs. System properties steer the
 * lookup: a ranges file maps address blocks to country codes, and per-service answers can make a
 * service fail. The language is held for the whole JVM, so restore clears every property and
 * chooses English after each test. detect runs detectByIp synchronously.
 */
package com.example.myplayer

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ProviderServer

/** The language by the country of the caller's address, and a picked one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class LanguageTest {
    @get:Rule
    val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPrefs(ctx)

    /** The country stand-in reads its address ranges from this file (this machine calls from loopback). */
    private fun ranges(text: String) {
        val f = File.createTempFile("ranges", ".txt").apply { deleteOnExit(); writeText(text) }
        System.setProperty("stubs.country.ranges", f.path)
    }
    /**
     * Maps both loopback addresses, IPv4 and IPv6, to cc, so every lookup from this machine gets
     * that country.
     */
    private fun country(cc: String) = ranges("127.0.0.0/8 $cc\n::1/128 $cc\n")

    @After
    fun restore() {
        listOf("stubs.country.ranges", "stubs.answer.api.country.is", "stubs.answer.ipwho.is", "stubs.answer.ipapi.co").forEach(System::clearProperty)
        I18n.choose(ctx, "en") // the language is held for the whole JVM
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun detect() = runBlocking { I18n.detectByIp(ctx) }

    @Test
    fun startFollowsTheCountryOfTheAddress() {
        country("IT")
        rule.setContent { App() }
        waitFor("Ho già pagato, controlla di nuovo")
        // The detected language is also cached as its code.
        assertEquals("it", prefs.ipLanguage)
    }

    @Test
    fun pickedLanguageSwitchesEveryTextAndWinsOverTheCountry() {
        country("IT")
        // Detection runs before any pick, so the language starts as Italian.
        detect() // as App() does at start
        val demo = PlaylistInfo(1, "Demo", "xtream", null, ProviderServer.start().base, "demo", "demo123")
        rule.setContent { Portal(DeviceStatus("aa:bb:cc:dd:ee:ff", "k", "lifetime", null, true, listOf(demo))) }
        // IT is the chip that shows the current language.
        click("IT") // the Home language chip
        click("Deutsch")
        rule.onNodeWithText("Einstellungen").assertExists()
        rule.onNodeWithText("Konto").assertExists()
        // Detecting again after a pick leaves the picked German in place.
        detect()
        assertEquals(Lang.DE, I18n.lang)
        // Settings → Language → Auto: the country of the address decides again.
        click("Einstellungen")
        click("Sprache")
        // Auto drops the pick, so the Italian found by the address returns and the texts switch
        // back.
        click("Automatisch (nach meiner IP)")
        waitFor("Impostazioni")
        rule.onNodeWithText("Lingua").assertExists()
    }

    @Test
    fun detectionUsesItsCacheAndFallsBackAcrossServices() {
        country("FR")
        prefs.ipLanguage = "es"
        detect()
        assertEquals("a fresh cached answer is used as it is", Lang.ES, I18n.lang)
        // Moves the cached answer's time 13 h back, which the next detect treats as stale.
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putLong("ip_lang_at", System.currentTimeMillis() - 13 * 3_600_000L).commit()
        // The first service answers 503, so detection must move on to the next one.
        System.setProperty("stubs.answer.api.country.is", "503 busy")
        detect()
        assertEquals("a stale one is asked again, the next service answering", Lang.FR, I18n.lang)
        assertEquals("fr", prefs.ipLanguage)
        // An empty cache, and ranges that no longer cover loopback, so no service knows the
        // address.
        prefs.ipLanguage = ""
        ranges("10.0.0.0/8 IT\n")
        System.clearProperty("stubs.answer.api.country.is")
        detect()
        assertEquals("no service knows the address: language kept", Lang.FR, I18n.lang)
        assertEquals("", prefs.ipLanguage)
        country("DE")
        // choose stores a pick; detect then leaves both the language and the empty cache
        // untouched.
        I18n.choose(ctx, "nl")
        detect()
        assertEquals("a picked language is not asked about", Lang.NL, I18n.lang)
        assertEquals("", prefs.ipLanguage)
    }

    @Test
    fun loadPrefersThePickedThenTheCountryLanguage() {
        prefs.ipLanguage = "ar"
        // With nothing picked, the cached country language is loaded.
        I18n.load(ctx)
        assertEquals(Lang.AR, I18n.lang)
        prefs.language = "it"
        I18n.load(ctx)
        assertEquals(Lang.IT, I18n.lang)
        // forCountry ignores case: be gives NL, MX ES, Sn FR; BR and null fall back to EN.
        assertEquals(listOf(Lang.NL, Lang.ES, Lang.FR, Lang.EN, Lang.EN), listOf("be", "MX", "Sn", "BR", null).map(Lang::forCountry))
    }

    @Test
    fun trFallsBackAndFormatsTheTranslation() {
        // In English the key itself is formatted.
        assertEquals("3 hidden", tr("%d hidden", 3))
        I18n.choose(ctx, "fr")
        assertEquals("3 masquées", tr("%d hidden", 3))
        // An unknown key comes back as given.
        assertEquals("No such key", tr("No such key"))
        // An argument that does not fit %d makes tr return the key unformatted, even though French
        // is active.
        assertEquals("wrong argument: the key as it is", "%d hidden", tr("%d hidden", "x"))
    }
}
