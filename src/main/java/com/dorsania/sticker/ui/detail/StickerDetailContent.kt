/*
 * Lays out the sticker detail body as a scrolling column that hands tag and decoration edits to
 * coroutines in the caller's scope. Tag toggles, renames and deletes each launch a StickerStore
 * call. Decoration changes go to applySettings together with the shared edited and working states.
 * Nothing is awaited here, so the screen shows results only through the states and tag list it was
 * given.
 */
package com.dorsania.sticker.ui.detail

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.ui.components.DecorationControls
import com.dorsania.sticker.ui.components.TagSelector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body: tag selector, then decoration controls. */
@Composable
internal fun StickerDetailContent(
    item: StickerItem?,
    scope: CoroutineScope,
    context: Context,
    stickerId: String,
    edited: MutableState<Boolean>,
    working: MutableState<StickerSettings>,
    allTags: State<List<String>>,
) {
    // Padding comes after verticalScroll, so the margins sit inside the scrolled area and move
    // with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A null item shows no tags as selected, and rename and delete receive only tag names,
        // with no sticker id.
        TagSelector(
            allTags = allTags.value,
            itemTags = item?.tags.orEmpty(),
            onToggle = { tag -> scope.launch { StickerStore.toggleTag(context, stickerId, tag) } },
            onRename = { old, new -> scope.launch { StickerStore.renameTag(context, old, new) } },
            onDelete = { tag -> scope.launch { StickerStore.deleteTag(context, tag) } },
        )
        // The controls show the working copy. Each change goes through applySettings along with
        // edited and the sticker id.
        DecorationControls(
            settings = working.value,
            onChange = { applySettings(scope, context, stickerId, edited, working, it) },
        )
    }
}
