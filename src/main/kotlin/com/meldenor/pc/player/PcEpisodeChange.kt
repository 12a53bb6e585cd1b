package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.ui.viewmodel.PlayerSource
import com.meldenor.app.ui.viewmodel.PlayerUi
import kotlinx.coroutines.flow.first

/**
 * Suspends until [vm]'s state holds an episode that is not the same instance
 * as [old], and returns that state.
 */
internal suspend fun awaitEpisodeChange(vm: PlayerSource, old: EpisodeDetailResponse): PlayerUi = vm.state.first { it.episode !== old }
