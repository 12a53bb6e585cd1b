package com.meldenor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.app.data.api.ApiClient
import com.meldenor.app.data.api.dto.HomeResponse
import com.meldenor.app.data.local.HomeCache
import com.meldenor.app.data.repository.ContentRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The home feed to show ([home], possibly from the cache), whether it is [loading], and the last [error]. */
data class HomeState(
    val home: HomeResponse? = null,
    val loading: Boolean = true,
    val error: String? = null,
)

/** Loads the home feed: the account's cached copy first, then the server's, which is cached in turn. */
class HomeViewModel(
    private val repo: ContentRepository = ContentRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(HomeState())

    /** The screen's state. */
    val state: StateFlow<HomeState> = _state.asStateFlow()

    /**
     * The fetch under way. load() ignores calls while it is active.
     */
    private var job: Job? = null
    /**
     * 0 means never loaded, so the first refreshIfStale() always fetches.
     */
    private var loadedAt = 0L

    init {
        load()
        // The position saved on leaving the player lands after the return: fetch again, after a fetch under way.
        viewModelScope.launch { PlayerViewModel.savedOnExit.drop(1).collect { job?.join(); load() } }
    }

    /** Reload when the feed was fetched more than [STALE_MS] ago (a return visit, e.g. after watching). */
    fun refreshIfStale() {
        // For example, a return 31 s after the last successful fetch reloads, while one at 20 s
        // does not. Failed fetches don't update loadedAt.
        if (System.currentTimeMillis() - loadedAt > STALE_MS) load()
    }

    /** Fetch the feed again. */
    fun load() {
        if (job?.isActive == true) return
        job = viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // The cache is per account. With no signed-in user, nothing is read from or written to
            // it.
            val owner = ApiClient.sessionStore().getUser()?.id
            // The cache is read only when nothing is shown yet, so a refresh never replaces a
            // server feed with an older cached copy.
            if (_state.value.home == null && owner != null) {
                HomeCache.read(owner)?.let { cached -> _state.update { it.copy(home = cached) } }
            }
            repo.home()
                .onSuccess { home ->
                    loadedAt = System.currentTimeMillis()
                    // Replaces the whole state, which also clears any earlier error.
                    _state.value = HomeState(home = home, loading = false)
                    if (owner != null) HomeCache.write(owner, home)
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message) } }
        }
    }

    private companion object {
        const val STALE_MS = 30_000L
    }
}
