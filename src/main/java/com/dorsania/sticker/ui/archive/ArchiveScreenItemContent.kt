/*
 * Renders one archive grid cell by index. It looks up the sticker in items, wraps it in a
 * ReorderableItem tied to the shared reorder state, and passes the drag flag on to
 * ReorderableStickerItem's Content.
 */
package com.dorsania.sticker.ui.archive

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorsania.sticker.data.StickerItem
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

private class ArchiveScreenItemContent(
  private val items: List<StickerItem>,
  private val reorderState: ReorderableLazyGridState,
  private val onOpenSticker: (StickerItem) -> Unit,
  private val isAllView: Boolean,
  private val scope: CoroutineScope,
  private val context: Context,
  private val listState: MutableState<List<StickerItem>>,
) {
  @Composable
  fun invoke(itemScope: LazyGridItemScope, index: Int) {
    // The index comes from the grid and must lie within items, or this lookup throws.
    val item = items[index]
    // Each grid cell is keyed by the sticker id so it can be dragged to reorder
    itemScope.ReorderableItem(
      state = reorderState,
      key = item.id,
    ) { isDragging ->
      with(ReorderableStickerItem(
        item, { onOpenSticker(item) }, isAllView,
        scope = scope,
        context = context,
        list = listState,
      )) { Content(isDragging) }
    }
  }
}
