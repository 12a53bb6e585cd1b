/*
 * Releases the held PcMediaPlayer when its Compose DisposableEffect is disposed.
 */
package com.meldenor.pc.player

import androidx.compose.runtime.DisposableEffectResult

private class CleanIntroLayerDispose(private val intro: PcMediaPlayer) : DisposableEffectResult {
    override fun dispose() = intro.release()
}
