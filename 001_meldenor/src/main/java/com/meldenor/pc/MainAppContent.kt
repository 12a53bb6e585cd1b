package com.meldenor.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import com.meldenor.pc.ui.PcApp

/** The window's content: the app shell with the window-specific content inside it. */
@Composable
fun MainAppContent(signedIn: Boolean, frame: FrameWindowScope, fullscreen: MutableState<Boolean>) {
    // The shell gets the signed-in state; the window content renders inside it.
    PcApp(signedIn) { MainWindowContent(frame, fullscreen) }
}
