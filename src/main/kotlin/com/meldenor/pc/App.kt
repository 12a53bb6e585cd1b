package com.meldenor.pc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope

import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.ui.components.PcInput
import com.meldenor.pc.ui.LocalWindowActions
import com.meldenor.pc.ui.PcApp
import com.meldenor.pc.ui.PcScaffold
import com.meldenor.pc.ui.PcUpdateGate
import com.meldenor.pc.ui.WindowActions
import com.meldenor.pc.ui.WindowControls
import kotlinx.coroutines.runBlocking

/**
 * The window's content: the update gate around the app shell, with the window chrome
 * (title strip while windowed, floating controls while fullscreen).
 *
 * Every parameter has a default so the self-test can render `App()` off screen, with no
 * window: it then opens signed in (on Home) and draws no chrome.
 *
 * @param startAuthed whether a stored session exists; picks Home or Login.
 * @param windowActions the native window's actions, handed to the chrome and the gate.
 * @param frame the window scope the draggable title strip needs; null off screen.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun App(startAuthed: Boolean = true, windowActions: WindowActions? = null, frame: FrameWindowScope? = null) {
    // Mirrors the window's mode for the title bar; isFullscreen reads snapshot state, so a toggle
    // recomposes here.
    val fullscreen = remember { mutableStateOf(true) }
    // Reassigned on every recomposition. With no window actions (off screen) it counts as
    // fullscreen.
    fullscreen.value = windowActions?.isFullscreen() ?: true
    // Last pointer position seen: Compose repeats a move at the same spot when the layout shifts
    // under a still pointer, and only a real move leaves keyboard mode.
    val lastPointer = remember { arrayOf(Offset.Unspecified) }
    // The fullscreen window buttons would cover the screens' own top corner, so they show only once
    // the pointer reaches the top edge at the left corner, above the screens' top bars (26dp down;
    // the undecorated window's 8px resize border takes the outermost pixels), and go when it
    // leaves them.
    val reveal = remember { mutableStateOf(false) }
    // Off screen this provides null, so consumers must allow for no window.
    CompositionLocalProvider(LocalWindowActions provides windowActions) {
        // Move events are watched over the whole window, including the screens beneath.
        Box(
            Modifier.fillMaxSize().onPointerEvent(PointerEventType.Move) { e ->
                val p = e.changes.firstOrNull()?.position ?: return@onPointerEvent
                // A pointer event at the same position leaves keyboard mode untouched.
                if (p != lastPointer[0]) PcInput.keyboard = false
                lastPointer[0] = p
                // Opens within 150dp of the left edge and 24dp of the top, then stays open down to
                // 58dp, so the pointer can move onto the buttons without them vanishing. At
                // density 2, 150dp is 300px.
                reveal.value = p.x <= 150.dp.toPx() && (p.y <= 24.dp.toPx() || (reveal.value && p.y <= 58.dp.toPx()))
            },
        ) {
            PcScaffold {
                // The token is read with runBlocking, so every rebuild waits on the session store
                // before drawing.
                PcUpdateGate {
                    // Built afresh when the update offer is put off: a session read at start that ended
                    // meanwhile opens Login.
                    if (frame != null) MainAppContent(startAuthed && runBlocking { ApiClient.sessionStore().getAccessToken() } != null, frame, fullscreen)
                    else PcApp(startSignedIn = startAuthed)
                }
            }
            // Renders only while fullscreen, when there is no title strip to carry them: in the
            // top-left corner, where the right-to-left screens' top bars end, and in right-to-left
            // order, so close takes the outer corner.
            if (reveal.value) {
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                    // Kept 12dp in from the top-left corner.
                    WindowControls(Modifier.align(Alignment.TopStart).padding(12.dp))
                }
            }
        }
    }
}
