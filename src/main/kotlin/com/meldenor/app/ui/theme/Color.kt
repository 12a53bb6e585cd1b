package com.meldenor.app.ui.theme

import androidx.compose.ui.graphics.Color

// ── Odak paleti: siyah + beyaz + kırmızı ─────
// Koyu yüzey hiyerarşisi (neredeyse siyah)
val Ink900      = Color(0xFF000000) // arka plan (saf siyah)
val Ink800      = Color(0xFF0A0A0B)
val Ink700      = Color(0xFF111113)
val Ink600      = Color(0xFF17171A)
val Ink500      = Color(0xFF1F1F24)
val Ink400      = Color(0xFF2A2A30)
val Ink300      = Color(0xFF3A3A42)
val Ink200      = Color(0xFF6B6B75)
val Ink100      = Color(0xFFA8A8B3)
val Ink50       = Color(0xFFE8E8EC) // en açık gri

// Nötr aksan: beyaz
val White       = Color(0xFFFFFFFF)

// Ana aksan: kırmızı
val Red900      = Color(0xFF8B0006)
val Red700      = Color(0xFFC50009)
val Red500      = Color(0xFFE50914)
val Red400      = Color(0xFFFF2030)
val Red300      = Color(0xFFFF4D5C)
/**
 * The leading byte is alpha: 0x59 is 89/255, about 35% Red500, and 0x26 in RedGlowSoft is about
 * 15%.
 */
val RedGlow     = Color(0x59E50914)
val RedGlowSoft = Color(0x26E50914)

// Yardımcı aksanlar
val Gold        = Color(0xFFF5C518)
val GoldDim     = Color(0xFF8B6F0E)
val Green       = Color(0xFF4AE877)

// Şeffaflıklar
val WhiteAlpha04 = Color(0x0AFFFFFF)
/**
 * The name suffix is the alpha percent from the leading byte, e.g. 0x14 = 20/255 ≈ 8%, and 0x99 =
 * 153/255 = 60%.
 */
val WhiteAlpha08 = Color(0x14FFFFFF)
val WhiteAlpha12 = Color(0x1FFFFFFF)
val WhiteAlpha18 = Color(0x2EFFFFFF)
val WhiteAlpha60 = Color(0x99FFFFFF)
val BlackAlpha40 = Color(0x66000000)
val BlackAlpha70 = Color(0xB3000000)
