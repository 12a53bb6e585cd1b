package com.meldenor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.app.data.repository.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The real [PlayerSource]: loads episode [episodeId], renews its links a minute before
 * `link_expires_at` (server clock, [ApiClient.Clock]) and saves progress to the watch history.
 */
class PlayerViewModel(
    private val episodeId: Int,
    private val content: ContentRepository = ContentRepository(),
    private val user: UserRepository = UserRepository(),
) : ViewModel(), PlayerSource {
    /**
     * Replaced whole on each successful fetch, which also clears any earlier error.
     */
    private val _state = MutableStateFlow(PlayerUi())
    override val state: StateFlow<PlayerUi> = _state.asStateFlow()

    /**
     * The one pending link-renewal timer; each successful fetch replaces it, so at most one waits
     * at a time.
     */
    private var renewal: Job? = null

    init {
        load()
    }

    override fun load() {
        // Only the error is cleared, so a retry keeps any episode already shown until the new one
        // arrives.
        _state.update { it.copy(error = null) }
        fetch()
    }

    override fun refreshLinks() = fetch()

    private fun fetch() {
        viewModelScope.launch {
            content.episode(episodeId)
                .onSuccess { ep ->
                    _state.value = PlayerUi(ready = true, episode = ep)
                    scheduleRenewal(ep.linkExpiresAt)
                }
                // A failed renewal keeps the episode already shown; only a first load shows the error.
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "تعذّر تحميل الحلقة.") } }
        }
    }

    /** Fetches fresh links [RENEW_AHEAD_MS] before [expiresAt] (epoch seconds of the server). */
    private fun scheduleRenewal(expiresAt: Long?) {
        // Cancelled before the null check, so an episode with no expiry also drops the previous
        // episode's timer.
        renewal?.cancel()
        if (expiresAt == null) return
        renewal = viewModelScope.launch {
            // Example: links expiring 10 minutes after the server's now give 600,000 - 60,000 =
            // 540,000 ms. An expiry already past or under a minute away waits the 5 s floor
            // instead of refetching at once in a loop.
            delay((expiresAt * 1000 - ApiClient.Clock.now() - RENEW_AHEAD_MS).coerceAtLeast(MIN_RENEW_MS))
            fetch()
        }
    }

    override fun reportProgress(progressSeconds: Int, durationSeconds: Int?, completed: Boolean) {
        viewModelScope.launch { user.updateHistory(episodeId, progressSeconds, durationSeconds, completed) }
    }

    override fun reportProgressOnExit(progressSeconds: Int, durationSeconds: Int?, completed: Boolean) {
        // The view model is cleared as the screen leaves, so this runs in a scope of its own.
        exitScope.launch {
            // The counter moves only when the save succeeds; a failed save reloads no page.
            user.updateHistory(episodeId, progressSeconds, durationSeconds, completed).onSuccess { savedOnExit.update { it + 1 } }
        }
    }

    companion object {
        private const val RENEW_AHEAD_MS = 60_000L
        private const val MIN_RENEW_MS = 5_000L
        /**
         * Not tied to any view model, so exit saves survive clearing; SupervisorJob keeps one
         * failed save from cancelling the others.
         */
        private val exitScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Counts the positions saved on leaving the player. The page shown next loads before the
         * save lands, so Home, Detail and Account load again when this changes.
         */
        val savedOnExit = MutableStateFlow(0)
    }
}
