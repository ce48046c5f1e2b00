package com.dorsania.sticker.ui.archive

import android.content.Context

import com.dorsania.sticker.data.StickerStore

/**
 * Removes a tag from the store; launched from ArchiveScreen's tag-delete confirmation.
 */
internal suspend fun deleteTag(
    context: Context,
    tag: String,
) {
    // Suspends, so it must be launched from a coroutine; the store does the removal.
    StickerStore.deleteTag(context, tag)
}
