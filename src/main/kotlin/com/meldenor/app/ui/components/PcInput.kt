package com.meldenor.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable "PC/keyboard mode" flag; off by default.
 */
object PcInput {
    /**
     * Snapshot state, so composables reading it recompose when it changes.
     */
    var keyboard by mutableStateOf(false)
}
