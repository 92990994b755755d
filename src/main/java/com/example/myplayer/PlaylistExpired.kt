/*
 * Decides whether a server message means the playlist has expired, and draws a full-screen notice
 * for that case. Detection passes if any one of three checks hits: the account-status regex
 * (Expired, Disabled or Banned, any case), the literal "Expiré le", or "compte expiré" in any
 * case. The screen takes the same message, pulls the date from it with the date regex, and reads
 * the device identity from a cache. It shows these with the renewal address, and the caller
 * handles the OK and reload actions.
 */
package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

// ── Détection ──

// Statut du compte dans le message du Manager, ex. "Statut du compte : Expired".
private val EXPIRED_STATUS =
    Regex("Statut du compte\\s*:\\s*(Expired|Disabled|Banned)", RegexOption.IGNORE_CASE)
/** Date d'expiration dans le message, format AAAA-MM-JJ. */
private val EXPIRED_DATE = Regex("Expiré le (\\d{4}-\\d{2}-\\d{2})")

/** Reconnaît un message de playlist expirée (statut du compte, date
 *  d'expiration ou "compte expiré" sans tenir compte de la casse). */
fun isExpiredMessage(m: String): Boolean =
    EXPIRED_STATUS.containsMatchIn(m) ||
        m.contains("Expiré le") ||
        m.contains("compte expiré", ignoreCase = true)

/** URL du Manager (renouvellement). */
val MANAGER_URL = "https://renewals.example/manage.php"

// ── Écran dédié ──

@Composable
fun PlaylistExpiredScreen(message: String, onOk: () -> Unit, onReload: () -> Unit) {
    val ctx = LocalContext.current
    // With no key, remember loads the cache once while the screen stays composed and does not
    // reload it on recomposition.
    val device = remember { DeviceCache.load(ctx) }
    // When the cache gives null, this fallback has no remember around it, so DeviceId.get runs
    // again on every recomposition.
    val mac = device?.mac ?: DeviceId.get(ctx)
    // With no cached device there is no key to show, so a dash appears in its place.
    val key = device?.deviceKey ?: "-"
    // Date brute telle qu'envoyée, sans reformatage.
    val date = remember(message) { EXPIRED_DATE.find(message)?.groupValues?.get(1) }

    val okFocus = remember { FocusRequester() }
    // Unit as key makes the effect run once on entry. The delay lets the OK box attach its
    // requester first, and runCatching swallows any exception from requestFocus, such as when the
    // requester is not yet attached.
    LaunchedEffect(Unit) { delay(200); runCatching { okFocus.requestFocus() } }

    val cardShape = RoundedCornerShape(14.dp)
    val btnShape = RoundedCornerShape(26.dp)

    Box(Modifier.fillMaxSize().background(Mi.bg), contentAlignment = Alignment.TopStart) {
        // fillMaxSize before verticalScroll keeps the screen height as the minimum. The content is
        // centered when it is short and scrolls when it is taller than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Titre d'alerte (ambre).
            Text(
                tr("Playlist expired. Contact your reseller or contact support to renew it."),
                color = Mi.amber,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 760.dp),
            )
            // The date is null when the message matched only "compte expiré" or the status. It is
            // also null when "Expiré le" is not followed by a YYYY-MM-DD date, and then the date
            // line and its spacer are skipped.
            if (date != null) {
                Spacer(Modifier.height(4.dp))
                Text(tr("Expired on %s", date), color = Mi.muted, fontSize = 14.sp,
                    textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(16.dp))

            // Carte d'infos pour le renouvellement.
            Column(
                Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(Color(0x66000000))
                    .border(1.5.dp, Color(0xCCFFFFFF), cardShape)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(tr("Use the following information to renew your playlist at"),
                    color = Color(0xFFF0D5DA), fontSize = 15.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                // Only the scheme is stripped, so the host and path show in full.
                Text(MANAGER_URL.removePrefix("https://"),
                    color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(12.dp))
                // The ID is lowercased for display, while the key below is shown exactly as
                // stored.
                Text("${tr("Device ID")}: ${mac.lowercase()}",
                    color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text("${tr("Device Key")}: $key",
                    color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(18.dp))

            // Boutons OK / recharger.
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // focusRequester is on this box, so the delayed request above puts the initial
                // focus on OK. Clip comes before background so the fill follows the rounded shape.
                Box(Modifier
                    .width(200.dp)
                    .height(50.dp)
                    .focusRequester(okFocus)
                    .clip(btnShape)
                    .background(Mi.tileHot)
                    .tvClickable(btnShape, onOk),
                    contentAlignment = Alignment.Center) {
                    Text(tr("OK"), color = Color.White, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold)
                }
                // This box has no fixed width, so its width comes from the label plus the trailing
                // 24dp padding. That padding sits inside the background and border.
                Box(Modifier
                    .height(50.dp)
                    .clip(btnShape)
                    .background(Mi.tile)
                    .border(1.dp, Mi.line, btnShape)
                    .tvClickable(btnShape, onReload)
                    .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center) {
                    // The label is smaller than OK's 18sp, so a longer translation fits on one
                    // line more easily.
                    Text(tr("Reload playlist"), color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
