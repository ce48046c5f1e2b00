/*
 * Creates a fresh ARGB bitmap and paints one coloured disc on it.
 */
package com.dorsania.sticker.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

/** The sample cut-out that the settings preview decorates: a solid disc on a transparent bitmap. */
fun sampleStickerBitmap(color: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
    // Radius 96 about centre 128 leaves a 32 px transparent margin on every side of the 256 px
    // square.
    Canvas(bitmap).drawCircle(128f, 128f, 96f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    return bitmap
}
