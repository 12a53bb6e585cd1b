package com.meldenor.pc

import androidx.compose.ui.input.key.KeyEvent

import com.meldenor.pc.ui.WindowActions

/**
 * The window's key handler: the shortcuts first (fullscreen, back, keyboard mode), then the
 * arrow-key focus mover for whatever they leave.
 */
internal fun keyHandler(actions: WindowActions): (KeyEvent) -> Boolean {
    val shortcuts = MainShortcutHandler(actions)
    // With ||, a key consumed by a shortcut never reaches the focus mover.
    return { e -> shortcuts(e) || MainFocusKeyHandler(e) }
}
