package com.dorsania.sticker.ui.archive

import android.content.Context

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * One sticker cell in ArchiveScreen's reorderable grid. The cell lifts with a
 * shadow while dragged; in the "all" view it can be dragged after a long press,
 * and when the drag stops the current order of `list` is saved to the store.
 */
internal class ReorderableStickerItem(
    private val sticker: StickerItem,
    private val onOpenSticker: (String) -> Unit,
    private val isAllView: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val list: MutableState<List<StickerItem>>,
) {
    @Composable
    fun ReorderableCollectionItemScope.Content(isDragging: Boolean) {
        // Animating between 0 and 8 dp makes the shadow grow and fade rather than jump when a drag
        // starts or ends.
        val elevation by animateDpAsState(if (isDragging) 8.dp else 0.dp, label = "drag-elevation")
        val modifier =
            Modifier.shadow(
                elevation = elevation,
                shape = MaterialTheme.shapes.medium,
            )
        // Both the tag labels and the handle follow isAllView, so other views neither show tags nor
        // allow reordering.
        StickerCell(
            item = sticker,
            onClick = { onOpenSticker(sticker.id) },
            showTags = isAllView,
            modifier =
                modifier.longPressDraggableHandle(
                    enabled = isAllView,
                    onDragStopped = {
                        scope.launch {
                            // Read when the drag stops, not at composition, so the saved order is
                            // the list as already reordered during the drag.
                            val ids = list.value.map { it.id }
                            // The whole id order is written, not just the moved sticker.
                            StickerStore.setOrder(context, ids)
                        }
                    },
                ),
        )
    }
}
