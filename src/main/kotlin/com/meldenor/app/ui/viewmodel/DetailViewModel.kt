package com.meldenor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.app.data.api.dto.EpisodeListItemDto
import com.meldenor.app.data.api.dto.HistoryItemDto
import com.meldenor.app.data.api.dto.SeasonDto
import com.meldenor.app.data.api.dto.SeriesDetailResponse
import com.meldenor.app.data.repository.ContentRepository
import com.meldenor.app.data.repository.UserRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The title page: the [series], its [seasons], the chosen [seasonId] and its [episodes], what the
 * account watched of it ([history], most recent first) and whether it is on My List.
 */
data class DetailState(
    val series: SeriesDetailResponse? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val seasons: List<SeasonDto> = emptyList(),
    val seasonId: Int? = null,
    val episodes: List<EpisodeListItemDto> = emptyList(),
    val history: List<HistoryItemDto> = emptyList(),
    val inWatchlist: Boolean = false,
) {
    /** Where the account stopped in [episodeId], when it stopped part way. */
    fun resumeFor(episodeId: Int): HistoryItemDto? =
        history.firstOrNull { it.episodeId == episodeId && !it.completed && it.progressSeconds > 0 }
}

/** Loads one title ([id]) with its seasons, episodes and the account's history of it. */
class DetailViewModel(
    private val id: Int,
    private val content: ContentRepository = ContentRepository(),
    private val user: UserRepository = UserRepository(),
) : ViewModel() {
    /**
     * Every update goes through this flow. Screens only see the read-only state below.
     */
    private val _state = MutableStateFlow(DetailState())

    /** The screen's state. */
    val state: StateFlow<DetailState> = _state.asStateFlow()

    /**
     * The episode fetch for the last selected season. It is cancelled on a new selection, so a
     * slower reply for an earlier season can't overwrite the episodes of the current one.
     */
    private var seasonJob: Job? = null

    init {
        // Loads as soon as the view model is created. Later visits call load() again.
        load()
    }

    /** Fetch the title, its seasons and the account's history again (on every visit). */
    fun load() {
        viewModelScope.launch {
            // If history fails to load, the list is empty and the page still loads. Only the first
            // group whose seriesId matches this title is used.
            val history = user.history().getOrNull()?.firstOrNull { it.seriesId == id }?.items.orEmpty()
            content.series(id)
                .onSuccess { s ->
                    val seasons = s.seasonsList.ifEmpty { content.seasons(id).getOrDefault(emptyList()) }
                    _state.update {
                        it.copy(
                            series = s, loading = false, error = null, seasons = seasons,
                            history = history, inWatchlist = s.isInWatchlist,
                        )
                    }
                    // The season shown stays; on the first visit, the season of the last episode watched.
                    val keep = _state.value.seasonId?.takeIf { sid -> seasons.any { it.id == sid } }
                    // history is most recent first, so this is the season of the last episode
                    // watched.
                    val watched = seasons.firstOrNull { it.seasonNumber == history.firstOrNull()?.seasonNumber }?.id
                    (keep ?: watched ?: seasons.firstOrNull()?.id)?.let(::selectSeason)
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = e.message) } }
        }
    }

    /** Show the episodes of [seasonId]. */
    fun selectSeason(seasonId: Int) {
        // The new season is marked at once. episodes keep the previous season's list until the
        // fetch succeeds, and they stay that way if it fails.
        _state.update { it.copy(seasonId = seasonId) }
        seasonJob?.cancel()
        seasonJob = viewModelScope.launch {
            content.episodes(seasonId).onSuccess { eps -> _state.update { it.copy(episodes = eps) } }
        }
    }

    /** Add the title to My List, or remove it when it is there. */
    fun toggleWatchlist() {
        // Read before launching, so the toggle acts on the state at tap time. Success sets the
        // opposite of that value.
        val inList = _state.value.inWatchlist
        viewModelScope.launch {
            val r = if (inList) user.removeFromWatchlist(id) else user.addToWatchlist(id)
            r.onSuccess { _state.update { it.copy(inWatchlist = !inList) } }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }
        }
    }
}
