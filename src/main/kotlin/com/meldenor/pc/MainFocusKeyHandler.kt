/*
 * Turns key-downs found in ARROWS into PcShell focus moves, consuming the event only when the
 * shell reports that focus moved.
 */
package com.meldenor.pc

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.meldenor.pc.ui.PcShell

/** Arrow keys move focus through the shell. */
internal object MainFocusKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val dir = ARROWS[e.key]
        // Short-circuiting means moveFocus runs only for key-down events with a mapped direction,
        // so key-up never moves focus a second time.
        return e.type == KeyEventType.KeyDown && dir != null && PcShell.moveFocus(dir)
    }
}
