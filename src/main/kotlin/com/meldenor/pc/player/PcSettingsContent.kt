package com.meldenor.pc.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.meldenor.app.data.api.dto.EpisodeDetailResponse
import com.meldenor.app.data.api.dto.StreamQualityDto

/**
 * Content of the control strip's [SettingsPanel]: quality, subtitle, audio and
 * speed choosers. The quality list starts with an **auto** entry bound to `0`,
 * labelled with the current [quality]'s height when there is one.
 */
@Composable
internal fun PcSettingsContent(
    subtitleKey: String,
    player: PcMediaPlayer,
    place: Modifier,
    quality: StreamQualityDto?,
    ep: EpisodeDetailResponse,
    ceiling: MutableIntState,
    ownCues: List<Cue>?,
    subChoice: MutableState<String>,
) {
    val autoLabel = quality?.let { " (${it.height}p)" } ?: ""
    val manualCeiling = PcPrefs.value.manualCeiling
    SettingsPanel(
        place = place,
        model = SettingsModel(
            qualities = buildList {
                // Row 0 is the auto entry, and it can't collide with a real height. When a quality
                // is active its height is appended, e.g. a 720 stream shows " (720p)".
                add(PcAutoQuality.AUTO to "تلقائي$autoLabel")
                ep.qualities.sortedByDescending { it.height }.forEach { add(it.height to "${it.height}p") }
            },
            quality = manualCeiling,
            // Picking a row switches to manual at that height and refreshes the ceiling state.
            onQuality = remember {
                { h: Int ->
                    PcAutoQuality.setManual(h)
                    // The ceiling is read back from PcAutoQuality rather than set to h, so the
                    // state holds whatever setManual actually stored.
                    ceiling.value = PcAutoQuality.ceiling()
                }
            },
            subtitles = buildList {
                // The own-track row appears only when cues were loaded. Its presence decides
                // whether embedded Arabic tracks need the "from the video" suffix to stay
                // distinguishable.
                if (ownCues != null) add("kovi" to "العربية")
                player.arabicEmbedded.forEach {
                    // Embedded keys carry the "emb:" prefix plus the track id, so they never clash
                    // with "kovi" or "off".
                    add("emb:${it.id}" to if (ownCues != null) "العربية (من الفيديو)" else "العربية")
                }
                add("off" to "بدون ترجمة")
            },
            subtitle = subtitleKey,
            onSubtitle = remember(player) { subtitleChooser(player, subChoice) },
            audio = player.audioTracks.map { it.id to audioLabel(it) },
            audioTrack = player.audioTrack,
            onAudio = remember(player) { { id: Int -> player.selectAudio(id) } },
            speed = player.rate,
            onSpeed = remember(player) { { speed: Float -> player.setSpeed(speed) } },
        ),
    )
}
