package com.meldenor.pc.player

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.ui.viewmodel.PlayerSource
import com.meldenor.app.ui.viewmodel.PlayerUi

import kotlinx.coroutines.flow.first

/** ينتظر حتى تصبح حلقة حالة المشغل غير [old]. */
class PcEpisodeChangeWaiter(private val vm: PlayerSource) {
    suspend fun awaitEpisodeChange(old: EpisodeDetailResponse): PlayerUi =
        vm.state.first { it.episode !== old }
}
