/*
 * Registers a back handler with BackDispatcher while composed and unregisters it on disposal; the
 * handler consumes the event only when enabled, then calls the latest onBack.
 */
package com.meldenor.pc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState

/** يُسجّل معالج العودة فور العرض ويُفكّكه عند الإغلاق. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentOnBack = rememberUpdatedState(onBack)
    val isEnabled = rememberUpdatedState(enabled)
    // Keyed on Unit so the handler is pushed once; updated states keep it current without
    // re-pushing, which would move it in the dispatch order.
    DisposableEffect(Unit) {
        val handler: () -> Boolean = {
            isEnabled.value.also { if (it) currentOnBack.value() }
        }
        BackDispatcher.push(handler)
        onDispose { BackDispatcher.remove(handler) }
    }
}
