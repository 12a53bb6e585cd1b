package com.meldenor.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.app.data.api.dto.SearchResultDto
import com.meldenor.app.data.api.dto.SearchUnderstoodDto
import com.meldenor.app.data.repository.ContentRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * What the search screen shows: the typed [query], the server's reading of it ([understood]),
 * [results] with unique ids, [browse] when the query is blank and the list is the top rated,
 * [relaxed] when the results are only the nearest ones, and a "did you mean" [suggestion].
 */
data class SearchState(
    val query: String = "",
    val understood: SearchUnderstoodDto? = null,
    val loading: Boolean = false,
    val results: List<SearchResultDto> = emptyList(),
    val browse: Boolean = false,
    val relaxed: Boolean = false,
    val suggestion: String? = null,
)

/** Searches as the user types; a blank query lists the top rated titles. */
class SearchViewModel(
    private val repo: ContentRepository = ContentRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(SearchState())

    /** The screen's state. */
    val state: StateFlow<SearchState> = _state.asStateFlow()

    /**
     * The search in flight; each new run cancels it, so a slower, older response never overwrites
     * a newer query's results.
     */
    private var job: Job? = null

    init {
        // The top rated list loads at once, with no pause, when the screen opens.
        run("", debounce = false)
    }

    /** The text changed: search it after a short pause, dropping the search still running. */
    fun onQueryChange(q: String) {
        _state.update { it.copy(query = q) }
        // A blank query runs without the pause, so clearing the box brings back the top rated list
        // at once.
        run(q, debounce = q.isNotBlank())
    }

    /** Search [q] at once, e.g. the suggested spelling. */
    fun submit(q: String) {
        _state.update { it.copy(query = q) }
        run(q, debounce = false)
    }

    private fun run(q: String, debounce: Boolean) {
        job?.cancel()
        job = viewModelScope.launch {
            if (debounce) delay(DEBOUNCE_MS)
            // Loading is set only after the pause, so typing alone never shows the spinner.
            _state.update { it.copy(loading = true) }
            // The server answers a blank query with the top rated titles.
            val r = repo.search(q.trim()).getOrNull()
            // A failed search (r is null) empties the results and clears every flag. Duplicate ids
            // keep their first entry: ids [3, 5, 3] give [3, 5].
            _state.update {
                it.copy(
                    loading = false,
                    understood = r?.understood,
                    results = r?.results.orEmpty().distinctBy { x -> x.id },
                    browse = q.isBlank() && r != null,
                    relaxed = r?.relaxed == true,
                    suggestion = r?.suggestion,
                )
            }
        }
    }

    private companion object {
        /**
         * Typing that pauses for less than 300 ms restarts the wait.
         */
        const val DEBOUNCE_MS = 300L
    }
}
