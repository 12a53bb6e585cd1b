/*
 * Shows the bundled wordmark image, sized by height only.
 */
package com.meldenor.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun Logo(size: Dp = 22.dp) {
    // Height is size times 1.1, so the default 22 dp gives 24.2 dp.
    Image(
        painter = painterResource("drawable/kovi_wordmark.png"),
        contentDescription = "KOVI",
        modifier = Modifier.height(size * 1.1f),
    )
}
