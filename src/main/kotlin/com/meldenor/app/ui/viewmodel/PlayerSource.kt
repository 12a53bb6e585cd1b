package com.meldenor.app.ui.viewmodel

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import kotlinx.coroutines.flow.StateFlow

/**
 * What the player screen shows: the [episode] once loaded ([ready]), or the [error] that
 * stopped the load. The episode is replaced by a new instance whenever its links are renewed.
 */
data class PlayerUi(
    val ready: Boolean = false,
    val episode: EpisodeDetailResponse? = null,
    val error: String? = null,
)

/** The episode behind the player and where its progress goes. */
interface PlayerSource {
    /** The current episode state. */
    val state: StateFlow<PlayerUi>

    /** Loads the episode (again), e.g. on retry. */
    fun load()

    /** Fetches the episode again for fresh stream links; the state then holds a new instance. */
    fun refreshLinks()

    /** Saves the watched position while playing. */
    fun reportProgress(progressSeconds: Int, durationSeconds: Int?, completed: Boolean)

    /** Saves the watched position on leaving the player; must outlive the screen and its view model. */
    fun reportProgressOnExit(progressSeconds: Int, durationSeconds: Int?, completed: Boolean)
}
