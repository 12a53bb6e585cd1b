package com.meldenor.pc

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

import com.meldenor.app.ui.components.PcInput
import com.meldenor.pc.ui.BackDispatcher
import com.meldenor.pc.ui.PcShell
import com.meldenor.pc.ui.WindowActions

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KeyHandlerTest {
    private var toggles = 0
    /**
     * JUnit makes a new instance for each test, so every test starts with its own handler and 0
     * toggles.
     */
    private val handle = keyHandler(WindowActions({ true }, { toggles++ }, {}, {}))

    // Compose builds its key events from AWT's internally; a test makes one through its
    // constructor for tests.
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, alt: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
        handle(KeyEvent(key, type, isAltPressed = alt))

    /**
     * PcShell, PcInput and BackDispatcher are shared by all tests. Putting the hooks back keeps
     * one test's lambdas and keyboard mode out of the next.
     */
    @AfterTest
    fun reset() {
        PcShell.back = { false }
        PcShell.moveFocus = { false }
        PcInput.keyboard = false
    }

    @Test
    fun `F11 and Alt+Enter toggle fullscreen on key down only`() {
        assertTrue(press(Key.F11))
        assertTrue(press(Key.Enter, alt = true))
        // A key up is not handled and not counted, so two toggles remain.
        assertFalse(press(Key.F11, type = KeyEventType.KeyUp))
        // plain Enter is left to the focused control
        assertFalse(press(Key.Enter))
        assertEquals(2, toggles)
    }

    @Test
    fun `Escape asks the newest back handler first, then the navigator`() {
        val calls = mutableListOf<String>()
        PcShell.back = { calls += "nav"; true }
        val dialog: () -> Boolean = { calls += "dialog"; true }
        val idle: () -> Boolean = { calls += "idle"; false }
        // The handler pushed last is asked first. `idle` declines, so the key falls through to
        // `dialog`, which takes it before the navigator is reached.
        BackDispatcher.push(dialog)
        BackDispatcher.push(idle)
        try {
            assertTrue(press(Key.Escape))
            assertEquals(listOf("idle", "dialog"), calls)
        } finally {
            // The handlers are removed in `finally` so that a failed assertion does not leave them
            // on the shared dispatcher.
            BackDispatcher.remove(dialog)
            BackDispatcher.remove(idle)
        }
        assertTrue(press(Key.Escape))
        assertEquals("nav", calls.last())
        // at the root nothing pops and the key goes on
        PcShell.back = { false }
        assertFalse(press(Key.Escape))
    }

    @Test
    fun `arrows enter keyboard mode and move focus`() {
        val moves = mutableListOf<FocusDirection>()
        var canMove = true
        PcShell.moveFocus = { moves += it; canMove }
        assertTrue(press(Key.DirectionDown))
        assertTrue(PcInput.keyboard)
        canMove = false
        // The handler returns what moveFocus returned. A blocked move reports false, but its
        // direction is still recorded.
        assertFalse(press(Key.DirectionLeft))
        assertEquals(listOf(FocusDirection.Down, FocusDirection.Left), moves)
        // other keys neither move focus nor switch the mode
        PcInput.keyboard = false
        // The mode was reset just above, so `false` below shows that A did not switch it on.
        assertFalse(press(Key.A))
        assertFalse(PcInput.keyboard)
        assertEquals(2, moves.size)
    }
}
