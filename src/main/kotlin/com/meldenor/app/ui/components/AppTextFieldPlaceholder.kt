package com.meldenor.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.meldenor.app.ui.theme.Cairo
import com.meldenor.app.ui.theme.Ink100
import com.meldenor.app.ui.theme.SpaceGrotesk

/** Space Grotesk placeholder for LTR fields, Cairo otherwise; drawn only while the field is empty. */
@Composable
internal fun AppTextFieldPlaceholder(value: String, placeholder: String, ltr: Boolean, inner: @Composable () -> Unit) {
    // A whitespace-only value counts as non-empty, so it hides the placeholder; an empty
    // placeholder string draws nothing.
    if (value.isEmpty() && placeholder.isNotEmpty()) {
        Text(
            placeholder,
            color = Ink100.copy(alpha = 0.6f),
            fontSize = 14.sp,
            fontFamily = if (ltr) SpaceGrotesk else Cairo,
        )
    }
    // The inner field is always composed after the placeholder, so it draws on top of it.
    inner()
}
