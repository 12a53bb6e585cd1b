package com.meldenor.pc

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType

import com.meldenor.pc.ui.WindowActions
import com.meldenor.testing.Backend

import kotlin.test.Test
import kotlin.test.assertEquals

/** The window's content off screen, in full screen, with the window's actions. */
class AppTest {
    @OptIn(ExperimentalComposeUiApi::class)
    @Test
    fun `the fullscreen window buttons show from the top edge at the left corner and go when the pointer leaves`() {
        Backend.start()
        var toggles = 0
        // The second action counts toggles. Only a click that lands on a shown fullscreen button
        // can raise the count.
        val scene = ImageComposeScene(1366, 768) { App(startAuthed = false, windowActions = WindowActions({ true }, { toggles++ }, {}, {})) }
        try {
            var nanos = 0L
            fun send(type: PointerEventType, y: Float) {
                // x 71, y 29: the middle (fullscreen) button, over the screens' top bars.
                scene.sendPointerEvent(type, Offset(71f, y))
                scene.render(nanos)
                // The scene's clock moves only when a frame is rendered. Each event therefore
                // advances it by 50 ms, so the buttons' show and hide transitions progress.
                nanos += 50_000_000L
            }
            fun clickFrom(y: Float) {
                send(PointerEventType.Move, y)
                send(PointerEventType.Move, 29f)
                send(PointerEventType.Press, 29f)
                send(PointerEventType.Release, 29f)
            }
            // Four frames (200 ms) settle the first composition before any pointer event.
            repeat(4) { scene.render(nanos); nanos += 50_000_000L }
            // Coming from y 200, the buttons are not shown, so the click at y 29 toggles nothing.
            clickFrom(200f)
            assertEquals(0, toggles)
            // Touching y 10 at the top edge shows the buttons, and the same click now toggles
            // once.
            clickFrom(10f)
            assertEquals(1, toggles)
            // Leaving for y 200 hides them again, so the count stays at 1.
            clickFrom(200f)
            assertEquals(1, toggles)
        } finally {
            scene.close()
        }
    }
}
