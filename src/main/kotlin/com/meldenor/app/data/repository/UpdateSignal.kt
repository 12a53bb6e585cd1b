package com.meldenor.app.data.repository

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide "server requires a newer app" flag.
 *
 * Set to true by [com.meldenor.app.data.repository.call] when a request comes back
 * with error code `APP_UPDATE_REQUIRED`, and by
 * [com.meldenor.app.data.repository.httpError] on such a code or an HTTP 426.
 */
object UpdateSignal {
    /**
     * Only ever set to true here; nothing shown resets it, so once raised it stays raised for the
     * process.
     */
    val required = MutableStateFlow(false)
}
