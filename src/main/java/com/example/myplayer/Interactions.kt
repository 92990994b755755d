/*
 * Detects a long hold from touch or a key and calls a callback, and also provides focus-bordered
 * click modifiers and a search box. holdToTop runs two separate paths: a pointer gesture loop
 * fires when a finger stays down within touch slop for ms, and a key handler fires once per key
 * press after ms. Both call the latest onHold. tvClickable delegates to tvCombinedClickable, which
 * pairs a focus-tracked border with click handling.
 */
package com.example.myplayer

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

fun Modifier.holdToTop(ms: Long = HOLD_MS, onHold: () -> Unit): Modifier = composed {
    // Holding the callback in updated state lets the gesture coroutine, keyed only on ms, call the
    // newest onHold without restarting.
    val currentOnHold = rememberUpdatedState(onHold)
    // Tracks whether the current key press has already fired, so a long press calls onHold once
    // and not on every repeat.
    val firedForCurrentHold = remember { mutableStateOf(false) }

    pointerInput(ms) {
        awaitEachGesture {
            // Final pass 晚于文本输入框等子控件，避免输入手势被误判为长按回顶。
            val down = awaitFirstDown(false, PointerEventPass.Final)
            // Stays true only if the timeout expires before the finger lifts, drops out of the
            // event, or moves past touch slop.
            var held = true
            // 监听期间必须观察 Initial pass，否则子控件消费事件后手指移动无法取消 3 秒回顶。
            withTimeoutOrNull(ms) {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change == null || !change.pressed ||
                        (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                    ) {
                        held = false
                        return@withTimeoutOrNull
                    }
                }
            }
            // withTimeoutOrNull returns null on timeout, so held is the only signal; it is still
            // true only on a timeout, and then onHold runs once for that gesture.
            if (held) {
                currentOnHold.value.invoke()
            }
        }
    }.onPreviewKeyEvent(
        remember(ms, currentOnHold) {
            // A key held for ms fires once; the rest of that press is consumed.
            { event: KeyEvent ->
                val native = event.nativeKeyEvent
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // A repeat count of 0 marks the first down of a new press, which clears
                        // any flag left from an earlier press.
                        if (native.repeatCount == 0) {
                            firedForCurrentHold.value = false
                        }
                        // Elapsed time comes from the native event and down times; e.g. with ms
                        // 3000, a repeat at 2900 does nothing and the first repeat at or after
                        // 3000 fires.
                        if (!firedForCurrentHold.value && native.eventTime - native.downTime >= ms) {
                            firedForCurrentHold.value = true
                            currentOnHold.value.invoke()
                        }
                        // Returning the flag passes through repeats before the hold fires and
                        // consumes every repeat after it.
                        firedForCurrentHold.value
                    }
                    // The key up is consumed only when the press fired, and the flag is then reset
                    // for the next press.
                    KeyEventType.KeyUp -> {
                        val fired = firedForCurrentHold.value
                        firedForCurrentHold.value = false
                        fired
                    }
                    else -> false
                }
            }
        }
    )
}

fun Modifier.tvCombinedClickable(
    shape: Shape = RoundedCornerShape(8.dp),
    onDoubleClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    // Focus changes only the border colour; unfocused, the 2dp border is drawn transparent, so the
    // element's size stays the same whether focused or not.
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }
        .border(2.dp, if (focused) Mi.hot else Color.Transparent, shape)
        .combinedClickable(onDoubleClick = onDoubleClick, onClick = onClick)
}

/**
 * Same focus border and click behaviour, with no double-click handler.
 */
fun Modifier.tvClickable(shape: Shape = RoundedCornerShape(8.dp), onClick: () -> Unit): Modifier =
    tvCombinedClickable(shape, onClick = onClick)

@Composable
fun SearchField(query: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // A 52dp height with 26dp corners, half the height, gives a fully rounded single-line field.
    OutlinedTextField(
        query,
        onChange,
        modifier = modifier.height(52.dp),
        textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
        placeholder = { Text("搜索") },
        singleLine = true,
        shape = RoundedCornerShape(26.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            cursorColor = Mi.hot,
            focusedBorderColor = Mi.hot,
            unfocusedBorderColor = Mi.line
        )
    )
}
