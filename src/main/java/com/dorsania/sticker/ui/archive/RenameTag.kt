package com.dorsania.sticker.ui.archive

import android.content.Context

import com.dorsania.sticker.data.StickerStore

/**
 * Renames a tag across the store; launched from ArchiveScreen's tag-rename dialog.
 */
internal suspend fun renameTag(
    context: Context,
    oldTag: String,
    newTag: String,
) {
    // Suspends, so it must be launched from a coroutine; the store does all rewriting.
    StickerStore.renameTag(context, oldTag, newTag)
}
