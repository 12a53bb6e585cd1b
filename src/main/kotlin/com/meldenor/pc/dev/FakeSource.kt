/*
 * Stands in for a player source in engine-only probes: it exposes a state that is not ready and
 * holds the given episode, and every call does nothing.
 */
package com.meldenor.pc.dev

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.ui.viewmodel.PlayerSource
import com.meldenor.app.ui.viewmodel.PlayerUi
import kotlinx.coroutines.flow.MutableStateFlow

/** A source that never loads anything — for probes that only exercise the engine. */
internal class FakeSource(ep: EpisodeDetailResponse) : PlayerSource {
    /**
     * No method here updates this flow, so observers always see ready = false and the
     * constructor's episode.
     */
    override val state = MutableStateFlow(PlayerUi(ready = false, episode = ep))
    override fun load() {}
    override fun refreshLinks() {}
    override fun reportProgress(progressSeconds: Int, durationSeconds: Int?, completed: Boolean) {}
    override fun reportProgressOnExit(progressSeconds: Int, durationSeconds: Int?, completed: Boolean) {}
}
