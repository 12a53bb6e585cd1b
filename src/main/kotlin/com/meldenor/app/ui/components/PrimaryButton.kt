/*
 * Draws a full-width button with 10dp rounded corners whose fill, outline and content colour come
 * from the variant, swapping to a white fill, white outline and Ink900 content while highlighted.
 * One remembered interaction source is passed to clickable and also read back as the highlight
 * flag, so presses and focus on this button drive its own restyling. Optional icons sit on either
 * side of the label.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.ui.theme.Dimens
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink400
import com.meldenor.app.ui.theme.Ink900
import com.meldenor.app.ui.theme.Red500
import com.meldenor.app.ui.theme.RedGlow
import com.meldenor.app.ui.theme.White
import com.meldenor.app.ui.theme.WhiteAlpha18

/**
 * Full-width button. While highlighted it switches to a white fill with
 * dark content and a white outline.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    height: Dp = Dimens.PrimaryButtonHeight,
    fontSize: Int = 15,
    iconName: String? = null,
    leadingIconName: String? = null,
) {
    // Primary has a null border, so the border step below is skipped for it. Secondary and Ghost
    // are transparent, so their 1dp outline is the only visible edge.
    val (bg, fg, border) = when (variant) {
        ButtonVariant.Primary -> Triple(Red500, White, null)
        ButtonVariant.Secondary -> Triple(Color.Transparent, White, BorderStroke(1.dp, WhiteAlpha18))
        ButtonVariant.Ghost -> Triple(Color.Transparent, White, BorderStroke(1.dp, Ink400))
    }

    // The same shape is reused by the shadow, clip and both borders, so glow, fill and outlines
    // share identical corners.
    val shape = RoundedCornerShape(10.dp)
    // Filled red primary buttons get the soft red glow drop-shadow.
    val glowMod = if (variant == ButtonVariant.Primary) {
        Modifier.shadow(
            elevation = 12.dp, shape = shape,
            ambientColor = RedGlow, spotColor = RedGlow,
        )
    } else Modifier

    // remember keeps one source across recompositions; a fresh one each time would drop the
    // interaction state the highlight flag is collected from.
    val interaction = remember { MutableInteractionSource() }
    // While this is true the fill turns white and the content turns Ink900 so it stays readable;
    // the variant colours return when it is false.
    val focused by interaction.collectIsHighlightedAsState()

    // The shadow comes before clip so the glow is drawn outside the clipped area, and background
    // comes after clip so the fill follows the rounded corners.
    var mod = modifier
        .fillMaxWidth()
        .height(height)
        .then(glowMod)
        .clip(shape)
        .background(if (focused) White else bg)

    border?.let { mod = mod.border(it, shape) }
    // This stacks on any variant border, so a highlighted Secondary button draws its 1dp
    // WhiteAlpha18 outline with a 2dp white one on top.
    if (focused) mod = mod.border(2.dp, White, shape)
    // Added last and given the shared source, so the clicks and interactions it records are what
    // the highlight flag reflects. The ripple comes from the ambient LocalIndication.
    mod = mod.clickable(interactionSource = interaction, indication = LocalIndication.current, onClick = onClick)

    Box(modifier = mod, contentAlignment = Alignment.Center) {
        // For example, Primary shows White text on Red500, and while highlighted Ink900 text on
        // White.
        val colour = if (focused) Ink900 else fg
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
            // Both icons can appear at once, each 18dp and separated from the label by 8dp.
            if (leadingIconName != null) {
                AppIcon(name = leadingIconName, size = 18.dp, tint = colour, strokeWidth = 2.5f)
                Spacer(Modifier.width(8.dp))
            }
            Text(
                text = text,
                color = colour,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.W800,
                fontFamily = Cairo,
            )
            if (iconName != null) {
                Spacer(Modifier.width(8.dp))
                AppIcon(name = iconName, size = 18.dp, tint = colour, strokeWidth = 2.5f)
            }
        }
    }
}
