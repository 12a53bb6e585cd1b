/*
 * Draws a labelled single-line text input and a password variant built on top of it. AppTextField
 * lays out a label above a rounded row that holds an optional leading icon, the text field and an
 * optional trailing icon. Focus is read back from the interaction source handed to BasicTextField.
 * Focus, or the caller's forceFocused flag, switches the row to red-bordered, glowing styling.
 * PasswordField keeps its own visibility flag, which picks both the trailing icon name and whether
 * the text is masked, and always forces left-to-right layout.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldenor.app.ui.theme.*

@Composable
fun AppTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: String? = null,
    trailingIcon: String? = null,
    onTrailingClick: (() -> Unit)? = null,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    ltr: Boolean = false,
    forceFocused: Boolean = false,
) {
    // Remembered so the same instance survives recomposition; BasicTextField emits its focus
    // interactions into it, which is how isFocused learns about focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Styling depends only on this flag, so forceFocused = true shows the focused look even when
    // the field has no focus.
    val active = isFocused || forceFocused

    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.W700,
            fontFamily = Cairo,
            color = Ink100,
            modifier = Modifier.padding(bottom = 6.dp)
        )
        val borderColor = if (active) Red500 else Ink400
        // Applied before clip in the chain below so the glow is drawn around the rounded shape
        // rather than being cut off by the clip.
        val shadowMod = if (active) {
            Modifier.shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(10.dp),
                ambientColor = RedGlow,
                spotColor = RedGlow,
            )
        } else Modifier

        // Modifier order matters here: clip comes before background so the fill gets rounded
        // corners, the border is drawn over the fill, and padding comes last so content sits 14dp
        // inside the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .then(shadowMod)
                .clip(RoundedCornerShape(10.dp))
                .background(Ink600)
                .border(1.dp, borderColor, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (leadingIcon != null) {
                AppIcon(name = leadingIcon, size = 18.dp, tint = Ink100, strokeWidth = 1.8f)
            }
            // weight(1f) gives the input all row width left after the icons and the 10dp gaps
            // between children.
            Box(modifier = Modifier.weight(1f)) {
                val fontFam = if (ltr) SpaceGrotesk else Cairo
                val textStyle = TextStyle(
                    color = White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W500,
                    fontFamily = fontFam,
                )
                // Wrapped in a lambda so the one BasicTextField setup can be called either inside
                // the layout-direction provider or directly, without duplicating it.
                val textField: @Composable () -> Unit = {
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        textStyle = textStyle,
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                        visualTransformation = visualTransformation,
                        interactionSource = interactionSource,
                        cursorBrush = SolidColor(Red500),
                        modifier = Modifier.fillMaxWidth(),
                        decorationBox = { innerTextField ->
                            Box {
                                // Placeholder is shown only while the field is empty
                                if (value.isEmpty()) {
                                    // Drawn in the same Box before innerTextField, so the caret
                                    // and typed text render on top; it uses the same 14sp size and
                                    // the same ltr-based font choice as the input so the two line
                                    // up.
                                    Text(
                                        text = placeholder,
                                        fontSize = 14.sp,
                                        fontFamily = if (ltr) SpaceGrotesk else Cairo,
                                        color = Ink400,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                }
                // Left-to-right input keeps Latin text (e.g. passwords) in natural order
                if (ltr) {
                    // The direction override covers only this subtree, so the label and icons keep
                    // the surrounding layout direction.
                    CompositionLocalProvider(
                        LocalLayoutDirection provides LayoutDirection.Ltr
                    ) { textField() }
                } else {
                    textField()
                }
            }
            if (trailingIcon != null) {
                // The icon becomes clickable only when a handler is supplied; clipping to 4dp
                // before clickable keeps the press ripple inside rounded corners. The 20dp box
                // leaves a small margin around the 18dp icon.
                val tmod = if (onTrailingClick != null) Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable { onTrailingClick() } else Modifier.size(20.dp)
                Box(modifier = tmod) {
                    AppIcon(name = trailingIcon, size = 18.dp, tint = Ink100, strokeWidth = 1.8f)
                }
            }
        }
    }
}

@Composable
fun PasswordField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    forceFocused: Boolean = false,
) {
    // Starts false, so text is masked at first; each trailing-icon click flips it, and the
    // recomposition swaps "eye" for "eye-off" and drops the PasswordVisualTransformation. Plain
    // remember means the flag resets when the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    // ltr = true selects SpaceGrotesk and left-to-right layout for the password, while
    // KeyboardType.Password asks the keyboard for password-style input.
    AppTextField(
        label = label,
        value = value,
        onValueChange = onValueChange,
        leadingIcon = "lock",
        trailingIcon = if (visible) "eye-off" else "eye",
        onTrailingClick = { visible = !visible },
        placeholder = "••••••••",
        keyboardType = KeyboardType.Password,
        visualTransformation = if (visible) VisualTransformation.None
        else PasswordVisualTransformation(),
        ltr = true,
        forceFocused = forceFocused,
        modifier = modifier,
    )
}
