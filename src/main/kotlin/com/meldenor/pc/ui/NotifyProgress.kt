package com.meldenor.pc.ui

/** Passes a download progress value on to [onProgress]. */
internal suspend fun notifyProgress(onProgress: (Float) -> Unit, p: Float) {
    onProgress(p)
}
