/*
 * Shows the sticker archive as an adaptive grid, with a row of tag filter chips above it and
 * long-press drag reordering. Sticker and tag lists come from StickerStore flows, and the stickers
 * are copied into a local list. Reorder gestures change that local list live, and the finished
 * order is written back with setOrder when a drag stops. Filter state is owned by the caller and
 * changed only through onFilter. Tag rename, delete and move actions are launched in the screen's
 * coroutine scope against the store. Each cell loads its thumbnail through DecoratedCache.
 */
package com.dorsania.sticker.ui.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.data.TagMove
import com.dorsania.sticker.decoration.DecoratedCache
import com.dorsania.sticker.ui.components.themedCheckerboard
import com.dorsania.sticker.ui.components.TagChip
import com.dorsania.sticker.ui.components.ManageableTagChip
import com.dorsania.sticker.ui.theme.LittleStickerTheme
import kotlinx.coroutines.launch
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.ReorderableItem

/**
 * The caller holds the filter state and the grid state; this screen only reports filter changes
 * through onFilter and expects the new values to come back in as parameters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArchiveScreen(
    gridState: LazyGridState,
    selectedTag: String?,
    untagged: Boolean,
    onFilter: (tag: String?, untagged: Boolean) -> Unit,
    onNewSticker: () -> Unit,
    onBrowsePhotos: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSticker: (String) -> Unit,
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so store writes launched from it are cancelled if the
    // screen leaves composition before they finish.
    val scope = rememberCoroutineScope()

    // Make sure the store has loaded its stickers.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once each time the screen enters composition.
        StickerStore.ensureLoaded(context)
    }

    // Order from the store, mirrored into a local list that the reorder gesture mutates live.
    val storeItems by StickerStore.items.collectAsState()
    // The local copy lets drag steps reorder cells without writing to the store on every step.
    var items by remember { mutableStateOf(storeItems) }
    // Any new emission from the store replaces the local list, including an order the user has
    // dragged but that has not been saved yet.
    LaunchedEffect(storeItems) { items = storeItems }
    // Moves one element from one index to another: for [a, b, c, d] with from=1 and to=3,
    // removeAt(1) gives b and leaves [a, c, d], and add(3, b) gives [a, c, d, b]. These indexes
    // are grid positions in the displayed list. They match the local list because dragging is
    // enabled only in the unfiltered view.
    val reorderState = rememberReorderableLazyGridState(gridState) { from, to ->
        items = items.toMutableList().apply { add(to.index, removeAt(from.index)) }
    }

    // If the selected tag no longer exists, or no untagged stickers are left while that filter
    // is on, fall back to All.
    val tags by StickerStore.tagOrder.collectAsState()
    // This is computed from the local list, so it also decides whether the No tag chip is shown.
    val hasUntagged = items.any { it.tags.isEmpty() }
    // Runs again only when the tag list or hasUntagged changes. Both checks can reset to All
    // (null, false) in the same run.
    LaunchedEffect(tags, hasUntagged) {
        if (selectedTag != null && selectedTag !in tags) onFilter(null, false)
        if (untagged && !hasUntagged) onFilter(null, false)
    }

    // The untagged filter takes priority over a selected tag. For example, stickers tagged [cat],
    // [] and [cat, dog] give the second one under untagged, and the first and third under "cat".
    val displayed = when {
        untagged -> items.filter { it.tags.isEmpty() }
        selectedTag != null -> items.filter { selectedTag in it.tags }
        else -> items
    }
    // Tag labels on the cells are shown only in the unfiltered view.
    val showTags = selectedTag == null && !untagged

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Archive") },
                actions = {
                    IconButton(onClick = onBrowsePhotos) { Icon(Icons.Default.Add, contentDescription = "Add Library") }
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Default.Settings, contentDescription = "Settings")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewSticker) { Text("＋") }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // With no tags at all, the whole chip row is hidden, including All and No tag.
            if (tags.isNotEmpty()) {
                TagFilterRow(
                    tags = tags,
                    selectedTag = selectedTag,
                    untagged = untagged,
                    hasUntagged = hasUntagged,
                    onSelect = { tag -> onFilter(tag, false) },
                    onUntagged = { onFilter(null, true) },
                    onRename = { from, to -> scope.launch { StickerStore.renameTag(context, from, to) } },
                    onDelete = { tag -> scope.launch { StickerStore.deleteTag(context, tag) } },
                    onMove = { tag, move -> scope.launch { StickerStore.moveTag(context, tag, move) } },
                )
            }
            // This checks the unfiltered list, so the message appears only when the archive has no
            // stickers at all. A filter that matches nothing shows an empty grid instead.
            if (items.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No stickers yet.\nTap ＋ to lift a subject from a photo.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // Adaptive columns fit as many cells of at least 108dp across the width as
                // possible, and then share the leftover space among them.
                LazyVerticalGrid(
                    state = gridState,
                    columns = GridCells.Adaptive(minSize = 108.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps each cell's state attached to its sticker while items
                    // move. ReorderableItem uses the same key to follow the dragged cell.
                    items(displayed, key = { it.id }) { item ->
                        ReorderableItem(reorderState, key = item.id) { isDragging ->
                            StickerCell(
                                item = item,
                                onClick = { onOpenSticker(item.id) },
                                showTags = showTags,
                                modifier = Modifier
                                    .longPressDraggableHandle(
                                        enabled = showTags,
                                        onDragStopped = {
                                            scope.launch {
                                                // Saves the order of the whole local list, not just
                                                // the displayed list. Reading items when the drag
                                                // stops gives the order after every move during the
                                                // drag.
                                                StickerStore.setOrder(context, items.map { it.id })
                                            }
                                        },
                                    )
                                    .graphicsLayer {
                                        // Lift and slightly enlarge the item being dragged.
                                        if (isDragging) {
                                            // graphicsLayer changes only how the cell is drawn,
                                            // not its layout, so the enlarged cell does not push
                                            // its neighbours.
                                            scaleX = 1.06f
                                            scaleY = 1.06f
                                            shadowElevation = 10f
                                        }
                                    },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A horizontal row of filter chips — All, each tag, and No tag — above the grid. Each tag chip
 *  also offers Rename / Delete / move actions. */
@Composable
private fun TagFilterRow(
    tags: List<String>,
    selectedTag: String?,
    untagged: Boolean,
    hasUntagged: Boolean,
    onSelect: (String?) -> Unit,
    onUntagged: () -> Unit,
    onRename: (from: String, to: String) -> Unit,
    onDelete: (String) -> Unit,
    onMove: (String, TagMove) -> Unit,
) {
    // The row scrolls sideways, so any number of tags fits without wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // All counts as selected only when neither a tag nor the untagged filter is active.
        TagChip(label = "All", selected = selectedTag == null && !untagged, onClick = { onSelect(null) })
        tags.forEachIndexed { index, tag ->
            // Offer only the moves that actually change position: start/left for non-leading tags,
            // right/end for non-trailing ones.
            val moves = buildList {
                // For tags [a, b, c], a gets only right and end, b gets all four moves, and c gets
                // only start and left. A single tag gets no moves at all.
                if (index > 0) {
                    add("Move to start" to { onMove(tag, TagMove.Start) })
                    add("Move left" to { onMove(tag, TagMove.Left) })
                }
                if (index < tags.lastIndex) {
                    add("Move right" to { onMove(tag, TagMove.Right) })
                    add("Move to end" to { onMove(tag, TagMove.End) })
                }
            }
            // Tapping the selected tag again clears the filter.
            ManageableTagChip(
                label = tag,
                selected = selectedTag == tag && !untagged,
                onClick = { onSelect(if (selectedTag == tag) null else tag) },
                onRename = { to -> onRename(tag, to) },
                onDelete = { onDelete(tag) },
                moves = moves,
            )
        }
        // The No tag chip disappears once no untagged stickers are left. The effect above then
        // clears the filter if it was active.
        if (hasUntagged) {
            TagChip(label = "No tag", selected = untagged, onClick = onUntagged)
        }
    }
}

/**
 * One grid cell. The tag label overlay is shown only in the full-archive view ([showTags]).
 */
@Composable
internal fun StickerCell(
    item: StickerItem,
    onClick: () -> Unit,
    showTags: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Starts as null and reloads whenever item.id or item.settings changes. If getThumb returns
    // null, the cell shows only the checkerboard.
    val image by produceState<ImageBitmap?>(null, item.id, item.settings) {
        value = DecoratedCache.getThumb(context, item)?.asImageBitmap()
    }

    Box(
        modifier = modifier
            .aspectRatio(1f, matchHeightConstraintsFirst = false)
            .clip(MaterialTheme.shapes.medium)
            .themedCheckerboard()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = image
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "Sticker",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp),
            )
        }
        if (showTags && item.tags.isNotEmpty()) {
            // One label per tag; each label is truncated when too long.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Every tag is laid out in one row that does not wrap. Each label is capped at
                // 72dp and ends in an ellipsis when it is longer.
                for (tag in item.tags) {
                    Box(
                        modifier = Modifier
                            .clip(MaterialTheme.shapes.small)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    ) {
                        Text(
                            tag,
                            modifier = Modifier.widthIn(max = 72.dp),
                            color = Color.White,
                            fontSize = 9.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders the screen with no filter and no-op callbacks. Sticker content depends on whatever
 * StickerStore holds in the preview environment.
 */
@Preview(showBackground = true)
@Composable
private fun ArchiveScreenPreview() {
    LittleStickerTheme {
        ArchiveScreen(
            gridState = rememberLazyGridState(),
            selectedTag = null,
            untagged = false,
            onFilter = { _, _ -> },
            onNewSticker = {},
            onBrowsePhotos = {},
            onOpenSettings = {},
            onOpenSticker = {},
        )
    }
}
