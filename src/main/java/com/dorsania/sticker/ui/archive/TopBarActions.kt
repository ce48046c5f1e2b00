package com.dorsania.sticker.ui.archive

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The actions shown at the trailing end of the archive screen's top app bar:
 * one button to browse photos and one to open the settings.
 */
internal class TopBarActions(
    private val onBrowsePhotos: () -> Unit,
    private val onOpenSettings: () -> Unit,
) {
    /**
     * Declared on RowScope so it can only be called inside a row, such as the app bar's actions
     * slot; buttons appear in call order.
     */
    @Composable
    fun RowScope.Content() {
        IconButton(onClick = onBrowsePhotos) {
            Icon(Icons.Default.PhotoLibrary, contentDescription = null)
        }
        // Called second, so settings sits at the trailing end.
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Default.Settings, contentDescription = null)
        }
    }
}
