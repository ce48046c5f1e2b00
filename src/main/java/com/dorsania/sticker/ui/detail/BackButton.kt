/*
 * Back arrow button that calls onBack on tap; the auto-mirrored icon flips in right-to-left
 * layouts.
 */
package com.dorsania.sticker.ui.detail

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description is the label accessibility services announce.
        Icon(
            imageVector = Icons.AutoMirrored.Default.ArrowBack,
            contentDescription = "возврат",
        )
    }
}
