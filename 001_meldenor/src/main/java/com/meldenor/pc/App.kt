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

import com.meldenor.app.ui.components.PcInput
import com.meldenor.pc.ui.LocalWindowActions
import com.meldenor.pc.ui.PcApp
import com.meldenor.pc.ui.PcScaffold
import com.meldenor.pc.ui.PcUpdateGate
import com.meldenor.pc.ui.WindowActions
import com.meldenor.pc.ui.WindowControls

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
    fullscreen.value = windowActions?.isFullscreen() ?: true
    // Last pointer position seen: Compose repeats a move at the same spot when the layout shifts
    // under a still pointer, and only a real move leaves keyboard mode.
    val lastPointer = remember { arrayOf(Offset.Unspecified) }
    CompositionLocalProvider(LocalWindowActions provides windowActions) {
        Box(
            Modifier.fillMaxSize().onPointerEvent(PointerEventType.Move) { e ->
                val p = e.changes.firstOrNull()?.position ?: return@onPointerEvent
                if (p != lastPointer[0]) PcInput.keyboard = false
                lastPointer[0] = p
            },
        ) {
            PcScaffold {
                PcUpdateGate {
                    if (frame != null) MainAppContent(startAuthed, frame, fullscreen)
                    else PcApp(startSignedIn = startAuthed)
                }
            }
            // Renders only while fullscreen, when there is no title strip to carry them: in the
            // top-left corner, where the right-to-left screens' top bars end, and in right-to-left
            // order, so close takes the outer corner.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                WindowControls(Modifier.align(Alignment.TopStart).padding(12.dp))
            }
        }
    }
}
