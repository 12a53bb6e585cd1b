package com.meldenor.pc.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET [url] with the shared subtitle client and parse the body with [Subtitles].
 * Returns null if the request throws, the response is not successful or has
 * no body, or parsing fails. */
internal suspend fun loadSubtitleCues(url: String): List<Cue>? = withContext(Dispatchers.IO) {
    // Any thrown network error becomes null here, so a failed request yields no cues instead of an
    // exception.
    val bytes = runCatching {
        // use closes the response on every path, including unsuccessful statuses where the body is
        // never read.
        subtitleHttp.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }.getOrNull()
    // Parsing runs only when bytes were received, and a parse failure also returns null.
    bytes?.let { runCatching { Subtitles.parse(it) }.getOrNull() }
}
