/*
 * Bundles one timed observation: wall time, position, reported position, SceneGuard state and VLC
 * volume.
 */
package com.meldenor.pc.dev

import com.meldenor.app.playback.SceneGuard

private data class SceneProbeSample(
    val wall: Long,
    val pos: Long,
    val reported: Long,
    val state: SceneGuard.State,
    val vlcVolume: Int,
)
