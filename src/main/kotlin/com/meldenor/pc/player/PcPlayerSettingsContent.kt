package com.meldenor.pc.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.StreamQualityDto

/**
 * محتوى لوحة الإعدادات: الجودة (تلقائي + سقف يدوي)، الترجمة، المسار الصوتي، والسرعة.
 */
@Composable
internal fun PcPlayerSettingsContent(
    quality: StreamQualityDto?,
    /** يحدّث سقف الجودة الفعلي بعد تغيير الاختيار اليدوي. */
    setCeiling: (Int) -> Unit,
    player: PcMediaPlayer,
    /** مفتاح اختيار الترجمة الحالي (`kovi`/`emb:<id>`/`off`). */
    subChoice: String,
    /** ترجمة kovi الخاصة؛ null إن لم تتوفر فلا يظهر خيارها. */
    ownCues: List<Cue>?,
    /** يطبّق خيار الترجمة المختار. */
    onSubChoice: (String) -> Unit,
    episode: EpisodeDetailResponse,
    place: Modifier,
) {
    val qualities = buildList<Pair<Int, String>> {
        // Entry 0 means automatic; its label shows the current stream height when one is known,
        // otherwise just the plain label.
        add(PcAutoQuality.AUTO to "تلقائي" + (quality?.let { " (${it.height}p)" } ?: ""))
        // Manual entries run highest first, keyed by height, e.g. 1080, 720, 480 after the
        // automatic entry.
        episode.qualities.sortedByDescending { it.height }.forEach { add(it.height to "${it.height}p") }
    }
    val manualCeiling = PcPrefs.value.manualCeiling
    // Remembered without keys, so the lambda is built once; after storing the manual choice it
    // pushes the recomputed effective ceiling, not the raw pick.
    val onCeiling = remember { { h: Int -> PcAutoQuality.setManual(h); setCeiling(PcAutoQuality.ceiling()) } }

    val subtitles = buildList<Pair<String, String>> {
        // Offered only when the kovi subtitle exists, and always listed first.
        if (ownCues != null) add("kovi" to "العربية")
        // Embedded Arabic tracks; marked as coming from the video when the own subtitle is offered too.
        player.arabicEmbedded.forEach {
            // Keys carry the track id so the choice can be matched back to the embedded track.
            add("emb:${it.id}" to if (ownCues != null) "العربية (من الفيديو)" else "العربية")
        }
        // The off entry is always present, so the list is never empty.
        add("off" to "بدون ترجمة")
    }
    // Keyed on player only, so a new onSubChoice with the same player keeps the earlier callback.
    val onSubtitle = remember(player) { onSubChoice }

    val audioTracks = player.audioTracks.map { it.id to audioLabel(it) }
    val audioTrack = player.audioTrack
    val onAudio = remember(player) { { id: Int -> player.selectAudio(id) } }
    val rate = player.rate
    val onRate = remember(player) { { speed: Float -> player.setSpeed(speed) } }

    SettingsPanel(
        SettingsModel(
            qualities = qualities,
            quality = manualCeiling,
            onQuality = onCeiling,
            subtitles = subtitles,
            subtitle = subChoice,
            onSubtitle = onSubtitle,
            audio = audioTracks,
            audioTrack = audioTrack,
            onAudio = onAudio,
            speed = rate,
            onSpeed = onRate,
        ),
        place,
    )
}
