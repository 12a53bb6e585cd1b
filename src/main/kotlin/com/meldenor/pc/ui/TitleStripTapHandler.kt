package com.meldenor.pc.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler for the title strip: a double tap toggles fullscreen
 * when window actions are available.
 */
internal class TitleStripTapHandler(
    private val actions: WindowActions?,
) : PointerInputEventHandler {
    /**
     * Only double taps are handled; single taps are ignored, and with null actions a double tap
     * does nothing.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { actions?.toggleFullscreen?.invoke() },
        )
    }
}
