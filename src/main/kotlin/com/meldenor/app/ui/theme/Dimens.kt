/*
 * Supplies fixed layout sizes in Dp, each chosen between two values by one private flag.
 */
package com.meldenor.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dimens {
    /**
     * Set to true, so each size below resolves to its first value; for example, PageHorizontal
     * becomes 48.dp.
     */
    private val tv: Boolean = true

    val PageHorizontal: Dp = if (tv) 48.dp else 16.dp
    val ContentHorizontal: Dp = if (tv) 56.dp else 24.dp
    val PrimaryButtonHeight: Dp = if (tv) 60.dp else 52.dp
    val InputHeight: Dp = if (tv) 58.dp else 50.dp

    /** Poster çerçeveleri (~2:3); devam kartı ~16:9 */
    val PosterStdW: Dp = if (tv) 150.dp else 120.dp
    /**
     * 150 by 214 gives about 1.43, near the 1.5 of a 2:3 poster.
     */
    val PosterStdH: Dp = if (tv) 214.dp else 170.dp
    val PosterTopW: Dp = if (tv) 140.dp else 110.dp
    val PosterTopH: Dp = if (tv) 204.dp else 160.dp
    val PosterContinueW: Dp = if (tv) 280.dp else 220.dp
    val PosterContinueH: Dp = if (tv) 158.dp else 124.dp

    val HeroHomeHeight: Dp = if (tv) 330.dp else 560.dp
    val HeroDetailHeight: Dp = if (tv) 300.dp else 380.dp

    val BottomNavHeight: Dp = if (tv) 72.dp else 60.dp
    val TopBarHeight: Dp = if (tv) 64.dp else 56.dp
    /**
     * Zero while the flag is true, so no height is reserved for a status bar.
     */
    val StatusBarHeight: Dp = if (tv) 0.dp else 44.dp

    val CardPadding: Dp = if (tv) 22.dp else 16.dp
    val SectionGap: Dp = if (tv) 32.dp else 28.dp
    val LargeSectionGap: Dp = if (tv) 44.dp else 40.dp
}
