package com.meldenor.pc.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * سجل شاشة داخل المكدّس. كل سجل يملك viewModelStore خاصّاً به.
 */
class NavEntry(val screen: Screen, val key: String) : ViewModelStoreOwner {
    /**
     * Cleared by Navigator only for entries dropped while not displayed.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()

    /** يتزايد كلما عادت الشاشة إلى الأعلى أو أُعيد فتح تبويبها. */
    var visits: Int by mutableIntStateOf(1)
        /**
         * Snapshot state, so readers recompose whenever a screen returns to the top.
         */
        internal set

    /** أُزيل من المكدّس. */
    var removed: Boolean = false
        internal set

    /** Off the stack for good: the same as [removed]. */
    val isPopped: Boolean get() = removed
}
