package com.meldenor.pc.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.EpisodeListItemDto
import com.meldenor.app.data.repository.ContentRepository

/**
 * Play or pause (from the end: play again from the start), flash the new state and wake the
 * controls. A press once the episode has ended also cancels the autoplay of the next one.
 */
internal fun togglePlay(
    player: PcMediaPlayer,
    autoCancelled: MutableState<Boolean>,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
) {
    if (player.ended) autoCancelled.value = true
    val resume = player.ended || !player.playing
    player.togglePause()
    flash.value = Flash(if (resume) "play" else "pause", null)
    activity.longValue = System.currentTimeMillis()
}

/** Jump [deltaS] seconds from the current position, through the scene guard. */
internal fun skip(
    scenes: PcSceneDriver,
    player: PcMediaPlayer,
    flash: MutableState<Flash?>,
    activity: MutableLongState,
    deltaS: Long,
) {
    scenes.seek((player.position + deltaS * 1000).coerceAtLeast(0))
    flash.value = Flash(if (deltaS < 0) "replay10" else "forward10", "${kotlin.math.abs(deltaS)} ث")
    activity.longValue = System.currentTimeMillis()
}

/**
 * Apply a subtitle choice: "kovi" shows the episode's own cues, "emb:<id>" an embedded track,
 * "off" none.
 */
internal fun pickSubtitle(player: PcMediaPlayer, subChoice: MutableState<String>, key: String) {
    val embedded = key.removePrefix("emb:").takeIf { key.startsWith("emb:") }?.toIntOrNull()
    player.ownSubtitleActive = key == "kovi"
    player.selectEmbeddedSubtitle(embedded ?: -1)
    subChoice.value = key
}

/** The subtitle callback of the settings panel. */
internal fun subtitleChooser(player: PcMediaPlayer, subChoice: MutableState<String>): (String) -> Unit =
    pickSubtitleAction(player, subChoice)

/**
 * Subtitles on or off: any shown subtitle goes off; when off, the own cues come back, else the
 * first embedded Arabic track.
 */
internal fun toggleSubtitles(subtitleKey: String, ownCues: List<Cue>, player: PcMediaPlayer, subChoice: MutableState<String>) {
    val key = when {
        subtitleKey != "off" -> "off"
        ownCues.isNotEmpty() -> "kovi"
        else -> player.arabicEmbedded.firstOrNull()?.let { "emb:${it.id}" } ?: return
    }
    pickSubtitle(player, subChoice, key)
}

/** Open the next episode, if there is one, from its start. */
internal fun playNext(next: State<EpisodeListItemDto?>, onPlayEpisode: (Int, Long) -> Unit) {
    next.value?.let { onPlayEpisode(it.id, 0L) }
}

/**
 * The episode after [e]: the next one of its season, else the first of the next season; none
 * for a film. Throws when the server can't be asked.
 */
internal suspend fun findNext(e: EpisodeDetailResponse, repo: ContentRepository = ContentRepository()): EpisodeListItemDto? {
    if (e.isMovie) return null
    repo.episodes(e.seasonId).getOrThrow()
        .filter { it.episodeNumber > e.episodeNumber }.minByOrNull { it.episodeNumber }
        ?.let { return it }
    val season = repo.seasons(e.seriesId).getOrThrow()
        .filter { it.seasonNumber > e.seasonNumber }.minByOrNull { it.seasonNumber } ?: return null
    return repo.episodes(season.id).getOrThrow().minByOrNull { it.episodeNumber }
}

/** Audio languages the player prefers, by their ISO 639 codes. */
private val AUDIO_LANGUAGES = mapOf(
    "ko" to "الكورية", "kor" to "الكورية", "ja" to "اليابانية", "jpn" to "اليابانية",
    "zh" to "الصينية", "chi" to "الصينية", "zho" to "الصينية", "ar" to "العربية", "ara" to "العربية",
    "en" to "الإنجليزية", "eng" to "الإنجليزية",
)

/** An audio track's name in Arabic when its language is known, else VLC's own label. */
internal fun audioLabel(t: PlayerTrack): String = AUDIO_LANGUAGES[t.language?.lowercase()] ?: t.label
