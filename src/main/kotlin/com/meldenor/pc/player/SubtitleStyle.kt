package com.meldenor.pc.player

import androidx.compose.ui.graphics.Color

object SubtitleStyle {
    // حجم الخط ككسر من ارتفاع الشاشة
    val SIZES = listOf(
        0.042f to "صغير", 0.055f to "متوسط", 0.070f to "كبير", 0.085f to "كبير جداً")
    /**
     * Each list pairs a value with the label shown in the settings panel.
     */
    val COLORS = listOf(
        Color.White to "أبيض", Color(0xFFFFF176) to "أصفر", Color(0xFF80DEEA) to "أزرق")
    /**
     * Alpha 0x99 is 153/255, about 60% opacity.
     */
    val BACKGROUNDS = listOf(
        Color.Transparent to "بدون", Color(0x99000000) to "نصف شفاف", Color.Black to "أسود")
    // كم يرتفع الشريط عن الحافة السفلية
    val POSITIONS = listOf(
        0.030f to "أسفل جداً", 0.070f to "أسفل", 0.130f to "أعلى قليلاً", 0.200f to "مرتفع")
}
