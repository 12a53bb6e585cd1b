package com.meldenor.pc

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.meldenor.app.ui.components.PcInput
import com.meldenor.pc.ui.BackDispatcher
import com.meldenor.pc.ui.PcShell
import com.meldenor.pc.ui.WindowActions

/**
 * Window-level shortcuts: F11 or Alt+Enter toggles fullscreen, Escape goes back,
 * and navigation keys switch the UI into keyboard mode.
 */
internal class MainShortcutHandler(private val actions: WindowActions) : (KeyEvent) -> Boolean {
    /**
     * Returning true consumes the event so nothing below sees it; false lets it go on to other
     * handlers.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown counts, so a held or released key never toggles fullscreen twice.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            // Alt+Enter is tested before the plain Enter branch, so it toggles fullscreen instead
            // of switching to keyboard mode.
            e.key == Key.F11 || (e.key == Key.Enter && e.isAltPressed) -> {
                actions.toggleFullscreen()
                true
            }
            // BackDispatcher handlers claim Back first; otherwise the shell's back stack.
            e.key == Key.Escape -> BackDispatcher.dispatch() || PcShell.back()
            // Navigation keys switch to keyboard mode but are left unconsumed.
            e.key in ARROWS || e.key == Key.Tab || e.key == Key.Enter -> {
                // Setting the flag leaves the key unconsumed so focus handling still moves on the
                // same press.
                PcInput.keyboard = true
                false
            }
            else -> false
        }
    }
}
