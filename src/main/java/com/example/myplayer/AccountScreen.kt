/*
 * Shows one read-only panel of label/value rows for this device's licence, built from a
 * [DeviceStatus] and the device id, with a back button in the header. Amber marks the rows a user
 * should act on: an expired status, or a status taken from the last verification because the site
 * could not be reached.
 */
package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This device's licence: id, key, licence type, expiry, status, and whether [st] came from the
 * licence site now ([offline] false) or from the last recent verification.
 */
@Composable
fun AccountScreen(st: DeviceStatus, offline: Boolean, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // remember reads the device id once while the screen stays composed, not on every
    // recomposition.
    val mac = remember { DeviceId.get(ctx) }
    // Labels stay English here and are translated only when drawn, so the colour test below can
    // compare them as plain strings. "LIFETIME" matches case-insensitively and shows
    // tr("Lifetime"); "monthly" shows as "Monthly". A null expiresAt shows tr("unlimited").
    val lines = listOf(
        "Device ID" to mac.lowercase(),
        "Device Key" to st.deviceKey,
        "Licence" to if (st.licenseType.equals("lifetime", true)) tr("Lifetime")
            else st.licenseType.replaceFirstChar { it.uppercase() },
        "Expiration" to (st.expiresAt ?: tr("unlimited")),
        "Status" to tr(if (st.active) "Active" else "Expired"),
        "Connection" to tr(if (offline) "Offline: licence site unreachable, last recent verification used." else "Connected"),
    )
    Column(Modifier.fillMaxSize().background(Mi.bg).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"), tint = Color.White)
            }
            Logo(40.dp)
            Spacer(Modifier.width(12.dp))
            Text(tr("Account"), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        }
        // The panel is at most 760 dp wide. The clip comes before the background so the corners
        // are rounded.
        Column(
            Modifier.padding(top = 16.dp).widthIn(max = 760.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(Mi.panel).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            lines.forEach { (label, value) ->
                Row {
                    Text(tr(label), Modifier.width(160.dp), color = Mi.muted, fontSize = 16.sp)
                    // && binds tighter than ||, so amber means an inactive Status row or an
                    // offline Connection row. The test uses the untranslated label, so it holds in
                    // every language.
                    Text(
                        value, color = if (label == "Status" && !st.active || label == "Connection" && offline) Mi.amber else Color.White,
                        fontSize = 16.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}
