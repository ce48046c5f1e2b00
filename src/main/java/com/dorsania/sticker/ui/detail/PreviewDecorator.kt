/*
 * Wraps a source bitmap and a shared settings state so that each decorate call renders a preview
 * with the settings current at that moment.
 */
package com.dorsania.sticker.ui.detail

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.decoration.decoratePreview

/** Preview of the working settings applied to the original bitmap. */
private class PreviewDecorator(
    private val bitmap: Bitmap,
    private val working: MutableState<StickerSettings>,
) {
    /**
     * Reads working.value on every call and converts the result for drawing in Compose.
     */
    suspend fun decorate(): ImageBitmap =
        decoratePreview(bitmap, working.value).asImageBitmap()
}
