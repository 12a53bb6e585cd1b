package com.meldenor.pc.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.ui.components.AppIcon
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink700
import com.meldenor.app.ui.theme.RedGlowSoft
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.White

/** Playback speeds offered, with their labels. */
private val SPEEDS = listOf(0.5f to "0.5×", 0.75f to "0.75×", 1f to "عادية", 1.25f to "1.25×", 1.5f to "1.5×", 2f to "2×")

/**
 * The player's settings popup, placed by [place]: one column each for quality, subtitles,
 * audio and speed from [model], and one for the kept preferences (autoplay, cinema, repeat,
 * subtitle look), which it writes to [PcPrefs] itself.
 */
@Composable
internal fun SettingsPanel(model: SettingsModel, place: Modifier) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Row(
            place.clip(RoundedCornerShape(14.dp)).background(Ink700.copy(alpha = 0.96f))
                .border(1.dp, Ink400, RoundedCornerShape(14.dp)).padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Section("الجودة", model.qualities, model.quality, model.onQuality)
            Section("الترجمة", model.subtitles, model.subtitle, model.onSubtitle)
            if (model.audio.isNotEmpty()) Section("الصوت", model.audio, model.audioTrack, model.onAudio)
            Section("السرعة", SPEEDS, SPEEDS.minBy { kotlin.math.abs(it.first - model.speed) }.first, model.onSpeed)
            PrefsSection()
        }
    }
}

@Composable
private fun <T> Section(title: String, items: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    Column(Modifier.widthIn(min = 120.dp)) {
        Title(title)
        items.forEach { (value, label) -> Option(label, value == selected) { onPick(value) } }
    }
}

/** The kept preferences: toggles, and the subtitle look, each row stepping to the next choice. */
@Composable
private fun PrefsSection() {
    val p = PcPrefs.value
    fun <T> next(list: List<Pair<T, String>>, i: Int) = (i + 1) % list.size
    Column(Modifier.widthIn(min = 150.dp)) {
        Title("المزيد")
        Option("تشغيل التالي تلقائياً", p.autoplayNext) { PcPrefs.update { it.copy(autoplayNext = !it.autoplayNext) } }
        Option("ملء الشاشة", p.cinema) { PcPrefs.update { it.copy(cinema = !it.cinema) } }
        Option("تكرار الحلقة", p.repeat) { PcPrefs.update { it.copy(repeat = !it.repeat) } }
        val s = SubtitleStyle
        Option("حجم الترجمة: ${s.SIZES[p.subtitleSize].second}", false) {
            PcPrefs.update { it.copy(subtitleSize = next(s.SIZES, it.subtitleSize)) }
        }
        Option("لونها: ${s.COLORS[p.subtitleColor].second}", false) {
            PcPrefs.update { it.copy(subtitleColor = next(s.COLORS, it.subtitleColor)) }
        }
        Option("خلفيتها: ${s.BACKGROUNDS[p.subtitleBackground].second}", false) {
            PcPrefs.update { it.copy(subtitleBackground = next(s.BACKGROUNDS, it.subtitleBackground)) }
        }
        Option("موضعها: ${s.POSITIONS[p.subtitlePosition].second}", false) {
            PcPrefs.update { it.copy(subtitlePosition = next(s.POSITIONS, it.subtitlePosition)) }
        }
    }
}

@Composable
private fun Title(text: String) {
    Text(text, color = Ink100, fontSize = 13.sp, fontFamily = Cairo, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 10.dp, bottom = 6.dp))
}

@Composable
private fun Option(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(if (selected) RedGlowSoft else Color.Transparent)
            .focusProperties { canFocus = false }.clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(16.dp)) { if (selected) AppIcon("check", 16.dp, Red500) }
        Spacer(Modifier.width(8.dp))
        Text(label, color = if (selected) White else Ink100, fontSize = 14.sp, fontFamily = Cairo)
    }
}
