package com.meldenor.pc.ui

import androidx.compose.ui.focus.FocusDirection

/** دوالّ العودة ونقل التركيز المشتركة؛ افتراضياً لا تفعل شيئاً. */
object PcShell {
    /**
     * Both return false until assigned, meaning the event was not handled.
     */
    var back: () -> Boolean = { false }
    var moveFocus: (FocusDirection) -> Boolean = { false }
}
