package com.meldenor.pc.player

/** معطيات لوحة الإعدادات: الخيارات والقيمة الحالية ومعالج التغيير لكل إعداد. */
class SettingsModel(
    val qualities: List<Pair<Int, String>>,
    val quality: Int,
    val onQuality: (Int) -> Unit,
    val subtitles: List<Pair<String, String>>,
    val subtitle: String,
    val onSubtitle: (String) -> Unit,
    val audio: List<Pair<Int, String>>,
    val audioTrack: Int,
    val onAudio: (Int) -> Unit,
    val speed: Float,
    val onSpeed: (Float) -> Unit,
)
