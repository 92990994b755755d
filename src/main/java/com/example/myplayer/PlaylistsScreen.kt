package com.example.myplayer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The Playlists route: the licence site's playlists and those kept on this device. Add and Edit
 * (the pane's shared states) open [PlaylistForm] in its place; [onChanged] follows every change
 * of the local list so the caller reads it again.
 */
@Composable
fun PlaylistsScreen(
    st: DeviceStatus, selectedId: Int?, onSelect: (Int) -> Unit, onChanged: () -> Unit,
    canBack: Boolean, onBack: () -> Unit, onReload: () -> Unit,
) {
    val ctx = LocalContext.current
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<PlaylistInfo?>(null) }
    if (adding.value || editing.value != null) {
        PlaylistForm(editing.value, onSaved = onChanged, onClose = { adding.value = false; editing.value = null })
        return
    }
    Column(Modifier.fillMaxSize().background(Mi.bg)) {
        PlaylistsLeftPane(
            st, selectedId, onSelect, { id -> LocalPlaylists(ctx).remove(id); onChanged() },
            adding, canBack, onBack, onReload, editing,
        )
    }
}

/**
 * One form for an M3U link or an Xtream server + username + password; [editing] fills it in and
 * saves with [LocalPlaylists.update], else [LocalPlaylists.add]. A bad entry shows the message of
 * [PlaylistAddress.validate] and saves nothing.
 */
@Composable
fun PlaylistForm(editing: PlaylistInfo?, onSaved: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    BackHandler(onBack = onClose)
    var xtream by remember { mutableStateOf(editing?.type.equals("xtream", true)) }
    var name by remember { mutableStateOf(editing?.name.orEmpty()) }
    var url by remember { mutableStateOf(editing?.url.orEmpty()) }
    var host by remember { mutableStateOf(editing?.host.orEmpty()) }
    var user by remember { mutableStateOf(editing?.username.orEmpty()) }
    var pass by remember { mutableStateOf(editing?.password.orEmpty()) }
    var error by remember { mutableStateOf<String?>(null) }
    val save = {
        val draft = if (xtream) PlaylistInfo(editing?.id ?: 0, name, "xtream", null, host, user, pass)
        else PlaylistInfo(editing?.id ?: 0, name, "m3u", url, null, null, null)
        try {
            LocalPlaylists(ctx).run { if (editing == null) add(draft) else update(draft) }
            onSaved()
            onClose()
        } catch (e: IllegalArgumentException) {
            error = e.message ?: tr("Check the address and the required fields.")
        }
    }

    Box(Modifier.fillMaxSize().background(Mi.bg), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.widthIn(max = 640.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(tr(if (editing == null) "Add Playlist" else "Edit Playlist"), color = Color.White,
                fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                var focus by remember { mutableStateOf(-1) }
                Chip("M3U", !xtream, focus == 0, { if (it) focus = 0 }) { xtream = false; error = null }
                Chip("Xtream", xtream, focus == 1, { if (it) focus = 1 }) { xtream = true; error = null }
            }
            Field(tr("Playlist name"), name) { name = it }
            if (xtream) {
                Field(tr("Server (http://host:port)"), host, KeyboardType.Uri) { host = it }
                Field(tr("Username"), user) { user = it }
                Field(tr("Password"), pass, KeyboardType.Password) { pass = it }
            } else {
                Field(tr("M3U URL"), url, KeyboardType.Uri) { url = it }
                Text(tr("Paste the full M3U link from your provider."), color = Mi.muted, fontSize = 12.sp)
            }
            error?.let { Text(it, color = Mi.error, fontSize = 14.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                FormButton(tr("Save"), Mi.tileHot, save)
                FormButton(tr("Cancel"), Mi.tile, onClose)
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String, type: KeyboardType = KeyboardType.Text, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (type == KeyboardType.Password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = Mi.hot,
            focusedBorderColor = Mi.hot,
            unfocusedBorderColor = Mi.line,
            focusedLabelColor = Mi.hot,
            unfocusedLabelColor = Mi.muted,
        ),
    )
}

@Composable
private fun FormButton(label: String, bg: Brush, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Box(
        Modifier.height(48.dp).clip(shape).background(bg).tvClickable(shape, onClick).padding(horizontal = 28.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
}
