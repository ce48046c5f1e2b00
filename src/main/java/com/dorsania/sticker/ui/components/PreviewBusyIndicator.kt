/*
 * Shows a small circular spinner on a translucent round surface while visible is true, and draws
 * nothing otherwise.
 */
package com.dorsania.sticker.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PreviewBusyIndicator(
  visible: Boolean,
  modifier: Modifier = Modifier,
) {
  // The early return composes no node, so a hidden indicator takes no layout space.
  if (!visible) return

  Surface(
    modifier = modifier.padding(8.dp),
    shape = CircleShape,
    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
    tonalElevation = 3.dp,
  ) {
    // The 3 dp inner padding leaves a 12 dp ring inside the 18 dp box.
    CircularProgressIndicator(
      strokeWidth = 2.dp,
      modifier = Modifier
        .size(18.dp)
        .padding(3.dp)
    )
  }
}
