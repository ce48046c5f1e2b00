package com.dorsania.sticker.data

import android.graphics.Bitmap

/** A stored PNG decoded at a reduced size, with the ratio of its longest edge to the original's. */
data class SampledRaw(val bitmap: Bitmap, val scaleFromOriginal: Float)
