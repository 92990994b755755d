/*
 * Builds the two Compose screens shown when use is blocked: one when the trial has ended and one
 * when the linked playlist has expired. Both hand a message, an OK callback and a second button's
 * label and callback to IboPage, then fill its body with their own content. DeviceLines supplies
 * the device identity to both screens. ExpiredScreen also shows the activation link as text and as
 * a QR code, and picks a row or column layout from the wide flag IboPage passes in.
 * PlaylistExpiredScreen shows only the playlist details that are present.
 */
package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Activation link, shown as text and as a QR code.
const val ACTIVATE_URL = "https://app.example/activate"

// MAC + Device Key, stacked. Shared by the activate and renewal pages.
@Composable
private fun DeviceLines(st: DeviceStatus) {
    // lowercase() ignores the device locale, so the MAC shows in the same case whatever form
    // DeviceStatus stores it in.
    Text(
        "${tr("Device ID")}: ${st.mac.lowercase()}",
        fontSize = 18.sp, color = Color.White, textAlign = TextAlign.Center,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "${tr("Device Key")}: ${st.deviceKey}",
        fontSize = 18.sp, color = Color.White, textAlign = TextAlign.Center,
    )
}

// The label, the activate URL, then the device identity.
@Composable
private fun ActivateInfo(st: DeviceStatus) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            tr("Use following information to upload your playlist or to extend expire date at"),
            fontSize = 16.sp, color = Ibo.body, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            ACTIVATE_URL,
            fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Color.White,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        DeviceLines(st)
    }
}

// QR that opens ACTIVATE_URL, with a caption.
@Composable
private fun QrBlock() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Order of modifiers matters here. Clipping before the background rounds the white fill.
        // Padding after it keeps the margin white. That leaves the QR a 108dp square, from 120
        // minus 6 on each side.
        Box(
            Modifier.size(120.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.White).padding(6.dp),
            contentAlignment = Alignment.Center,
        ) { QrCode(ACTIVATE_URL, Modifier.fillMaxSize()) }
        Spacer(Modifier.height(6.dp))
        Text(tr("Scan with your phone"), fontSize = 12.sp,
            color = Ibo.body, textAlign = TextAlign.Center)
    }
}

// Trial is over. Activate info and a QR to the same URL: side by side on a
// wide card, stacked on a small one.
@Composable
fun ExpiredScreen(st: DeviceStatus, onOk: () -> Unit, onCheckAgain: () -> Unit) {
    // The lambda receives a Boolean from IboPage that picks the layout below.
    IboPage(
        tr("MiPlayer Pro is free to try for 7 days. After this period, you are welcome to pay a small amount to support the app"),
        onOk, tr("I already paid, check again"), onCheckAgain,
    ) { wide ->
        if (wide) {
            // Weight on the info column so the QR keeps its size.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start) {
                // On a 600dp-wide row, the spacer and QR take 18 + 120dp, so this column gets the
                // remaining 462dp and wraps its text inside that.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    ActivateInfo(st)
                }
                Spacer(Modifier.width(18.dp))
                QrBlock()
            }
        } else {
            // When narrow, the same two blocks are centred one above the other with a 14dp gap, so
            // none of their widths are fixed against each other.
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                ActivateInfo(st)
                Spacer(Modifier.height(14.dp))
                QrBlock()
            }
        }
    }
}

// Linked playlist has expired: its name and expiry date, a pointer to the
// reseller, and the device identity.
@Composable
fun PlaylistExpiredScreen(
    st: DeviceStatus, pl: PlaylistInfo?, ex: PlaylistExpiry?, onOk: () -> Unit, onChange: () -> Unit,
) {
    // Back acts like the OK button.
    BackHandler(onBack = onOk)
    // The wide flag is ignored because this page always uses a single centred column.
    IboPage(
        tr("Your playlist has expired"),
        onOk, tr("Change playlist"), onChange,
    ) { _ ->
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // With no playlist, the name line is left out and the column starts at the date or the
            // reseller text.
            pl?.let {
                Text(tr("Playlist: %s", it.name), fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    color = Color.White, textAlign = TextAlign.Center)
            }
            // The spacer sits inside the let, so a missing expiry object or date leaves no stray
            // 4dp gap.
            ex?.date?.let {
                Spacer(Modifier.height(4.dp))
                Text(tr("Expired on: %s", it), fontSize = 16.sp, color = Ibo.body,
                    textAlign = TextAlign.Center)
            }
            // This gap is always present, even when neither optional line above it is shown.
            Spacer(Modifier.height(16.dp))
            Text(
                tr("Contact your reseller to renew your subscription, or contact support."),
                fontSize = 20.sp, fontWeight = FontWeight.Medium,
                color = Ibo.heading, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            // This reuses the activate page's identity lines so the user can quote them to a
            // reseller.
            DeviceLines(st)
        }
    }
}
