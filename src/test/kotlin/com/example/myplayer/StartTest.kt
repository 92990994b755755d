package com.example.myplayer

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start asks the licence site (the refusing stand-in) and shows the expired screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun refusedDeviceSeesExpiredScreenWithItsIdAndKey() {
        val mac = DeviceId.get(rule.activity)
        // Allows up to 30 seconds for the licence call to be refused and the expired screen to
        // appear.
        rule.waitUntil(30_000) {
            rule.onAllNodesWithText("I already paid, check again").fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("Device ID: $mac").assertExists()
        rule.onNodeWithText("Device Key: ${stubs.LicenseSite.deviceKey(mac)}").assertExists()
        rule.onNodeWithText(ACTIVATE_URL).assertExists()
    }
}
