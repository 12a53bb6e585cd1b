package com.meldenor.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.FrameWindowScope

import com.meldenor.pc.ui.PcApp
import com.meldenor.pc.ui.TitleStrip

/** The window's content: the app shell with the window-specific content inside it. */
@Composable
fun MainAppContent(signedIn: Boolean, frame: FrameWindowScope, fullscreen: MutableState<Boolean>) {
    // The shell gets the signed-in state; the title bar renders inside it.
    PcApp(signedIn) { MainTitleBar(frame, fullscreen) }
}

/**
 * The window's title bar: the draggable strip while windowed, nothing while fullscreen (the
 * window buttons then float over the screens, see [App]).
 */
@Composable
fun MainTitleBar(frame: FrameWindowScope, fullscreen: MutableState<Boolean>) {
    if (fullscreen.value) return
    // The strip keeps its left-to-right layout inside the right-to-left app: icon and name on the
    // left, window buttons on the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        with(frame) { TitleStrip() }
    }
}
