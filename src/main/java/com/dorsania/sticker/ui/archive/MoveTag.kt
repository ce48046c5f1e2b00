package com.dorsania.sticker.ui.archive

import android.content.Context

import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.data.TagMove

/**
 * Moves `tag` in the direction given by `move`; launched from ArchiveScreen's
 * tag-manager rows.
 */
internal suspend fun moveTag(
    context: Context,
    tag: String,
    move: TagMove,
) {
    // Only forwards; the store decides what each TagMove does to the order.
    StickerStore.moveTag(context, tag, move)
}
