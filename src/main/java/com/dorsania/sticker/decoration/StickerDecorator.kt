package com.dorsania.sticker.decoration

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.dorsania.sticker.data.StickerSettings
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

private const val OUTLINE_STAMPS = 48
private const val MAX_SHADOW_BLUR = 56f
private const val MAX_SHADOW_OFFSET = 28f
private const val MAX_SHADOW_ALPHA = 255
private const val MAX_SHARPEN = 1.6f

/**
 * Longest image edge used for the live editor preview. Decorating against a
 * downsized copy keeps body/border/shadow in the same proportions as the
 * full-resolution output.
 */
const val PREVIEW_MAX_EDGE = 512

/**
 * Applies the whole look (sharpness, shrink-wrap crop, border, soft ground
 * shadow, color tuning) as ONE bitmap-to-bitmap pass. Returns the preprocessed
 * body itself when no padding and no color filter are needed.
 */
fun decorateSticker(
    raw: Bitmap,
    settings: StickerSettings,
    /** Scale of a downsized working copy, so shadow blur and offset keep full-res proportions; 1.0 = full size. */
    scale: Float = 1f,
): Bitmap {
    val body = preprocess(raw, settings)
    val refEdge = (body.width + body.height) / 2f
    // The border scales with the body's own size, so it needs no scale factor. The shadow
    // constants are absolute pixels and are multiplied by scale instead.
    val borderPx = refEdge * (settings.borderPercent / 100f)
    val shadowBlurPx = MAX_SHADOW_BLUR * settings.shadowStrength * scale
    val shadowOffsetPx = MAX_SHADOW_OFFSET * settings.shadowStrength * scale
    val colorFilter = colorFilterFor(settings)

    // Padding covers border, blur and the downward offset, plus 2 px of slack. For example,
    // borderPx 10 and strength 0.5 at scale 1 give ceil(10 + 28 + 14) + 2 = 54.
    val pad: Int = if (borderPx > 0f || settings.shadowStrength > 0f) {
        (ceil(borderPx + shadowBlurPx + shadowOffsetPx).toInt()) + 2
    } else {
        0
    }

    if (pad == 0 && colorFilter == null) {
        // This may return raw itself, so callers must compare identity before recycling either
        // bitmap.
        return body
    }

    val output = Bitmap.createBitmap(body.width + pad * 2, body.height + pad * 2, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val origin = pad.toFloat()

    if (pad > 0) {
        val alphaMask = body.extractAlpha()
        if (settings.shadowStrength > 0f) {
            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                alpha = (MAX_SHADOW_ALPHA * settings.shadowStrength).toInt()
                if (shadowBlurPx > 0f) {
                    maskFilter = BlurMaskFilter(max(shadowBlurPx, 0.5f), BlurMaskFilter.Blur.NORMAL)
                }
            }
            // The shadow is drawn first so that the outline and the body cover it. It is shifted
            // only downward.
            canvas.drawBitmap(alphaMask, origin, origin + shadowOffsetPx, shadowPaint)
        }
        if (borderPx > 0f) {
            // Stamp the alpha mask around a circle to build a solid white outline.
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
            for (i in 0 until OUTLINE_STAMPS) {
                // 48 stamps are spaced 7.5 degrees apart around a circle of radius borderPx.
                val angle = 2.0 * PI * i / OUTLINE_STAMPS
                canvas.drawBitmap(
                    alphaMask,
                    origin + (borderPx * cos(angle)).toFloat(),
                    origin + (borderPx * sin(angle)).toFloat(),
                    strokePaint,
                )
            }
        }
        alphaMask.recycle()
    }

    val colorPaint = if (colorFilter != null) {
        Paint(Paint.FILTER_BITMAP_FLAG).apply {
            this.colorFilter = colorFilter
        }
    } else {
        null
    }
    canvas.drawBitmap(body, origin, origin, colorPaint)

    // When preprocess did no work, body is the caller's raw bitmap and must not be recycled here.
    if (body !== raw) body.recycle()
    return output
}

/**
 * Prepares the body bitmap: sharpening plus the shrink-wrap crop of the alpha
 * channel. Returns the same [raw] instance when both controls are at or below
 * 0, so the common case costs nothing.
 */
private fun preprocess(raw: Bitmap, settings: StickerSettings): Bitmap {
    val refEdge = (raw.width + raw.height) / 2f
    val cropRadius = (refEdge * (settings.cropPercent / 100f)).roundToInt()
    val sharpness = settings.sharpness
    if (cropRadius <= 0 && sharpness <= 0f) return raw

    val w = raw.width
    val h = raw.height
    val src = IntArray(w * h)
    raw.getPixels(src, 0, w, 0, 0, w, h)

    val out = IntArray(w * h)
    if (sharpness > 0f) {
        sharpenInto(src, out, w, h, sharpness * MAX_SHARPEN)
    } else {
        System.arraycopy(src, 0, out, 0, out.size)
    }

    // Shrink-wrap crop: morphological erosion of the ALPHA only, using the
    // ORIGINAL mask (not the sharpened one); RGB is left untouched.
    if (cropRadius > 0) {
        val eroded = erodeAlpha(src, w, h, cropRadius)
        for (i in out.indices) {
            // Alpha comes from the eroded original mask while RGB comes from the sharpened pixels,
            // so sharpening never changes the crop outline.
            out[i] = (out[i] and 0x00FFFFFF) or (eroded[i] shl 24)
        }
    }

    return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
}

private fun sharpenInto(src: IntArray, out: IntArray, w: Int, h: Int, amount: Float) {
    // The weights sum to 1 (center - 4 * amount), so flat areas keep their value. For example,
    // amount 0.8 gives center 4.2.
    val center = 1f + 4f * amount
    for (y in 0 until h) {
        // Neighbour rows and columns are clamped, so image edges reuse their own border pixels.
        val up = (y - 1).coerceAtLeast(0) * w
        val down = (y + 1).coerceAtMost(h - 1) * w
        val row = y * w
        for (x in 0 until w) {
            val c = src[row + x]
            val a = c ushr 24
            // Fully transparent pixels are copied unchanged and keep their RGB.
            if (a == 0) {
                out[row + x] = c
                continue
            }
            val left = row + (x - 1).coerceAtLeast(0)
            val right = row + (x + 1).coerceAtMost(w - 1)
            out[row + x] = (a shl 24) or
                (sharpChannel(c, src[up + x], src[down + x], src[left], src[right], 16, center, amount) shl 16) or
                (sharpChannel(c, src[up + x], src[down + x], src[left], src[right], 8, center, amount) shl 8) or
                sharpChannel(c, src[up + x], src[down + x], src[left], src[right], 0, center, amount)
        }
    }
}

/**
 * Neighbour channel value; fully transparent neighbours contribute the centre
 * channel [c] instead, so their (usually black) RGB never bleeds into the edges.
 */
private fun neighbourChannel(c: Int, shift: Int, neighbour: Int): Int {
    val na = neighbour ushr 24
    if (na == 0) return c
    return ((neighbour ushr shift) and 0xFF)
}

private fun sharpChannel(
    c: Int,
    up: Int,
    down: Int,
    left: Int,
    right: Int,
    shift: Int,
    center: Float,
    amount: Float,
): Int {
    val ch = (c ushr shift) and 0xFF
    val u = neighbourChannel(ch, shift, up)
    val d = neighbourChannel(ch, shift, down)
    val l = neighbourChannel(ch, shift, left)
    val r = neighbourChannel(ch, shift, right)
    val sharpened = center * ch - amount * (u + d + l + r)
    return sharpened.roundToInt().coerceIn(0, 255)
}

/** Separable rectangular-kernel min-filter over the alpha channel (radius in px). */
private fun erodeAlpha(src: IntArray, w: Int, h: Int, radius: Int): IntArray {
    // A horizontal min followed by a vertical min equals the min over a square of side 2 * radius
    // + 1. Radius 2 gives a 5x5 window.
    val alpha = IntArray(w * h) { src[it] ushr 24 }
    val tmp = IntArray(w * h)
    for (y in 0 until h) {
        val row = y * w
        for (x in 0 until w) {
            var m = 255
            // The window is clipped at the image bounds, so the image edge does not erode as if
            // transparent pixels lay beyond it.
            for (i in (x - radius).coerceAtLeast(0)..(x + radius).coerceAtMost(w - 1)) {
                val a = alpha[row + i]
                if (a < m) m = a
            }
            tmp[row + x] = m
        }
    }
    val out = IntArray(w * h)
    for (x in 0 until w) {
        for (y in 0 until h) {
            var m = 255
            for (i in (y - radius).coerceAtLeast(0)..(y + radius).coerceAtMost(h - 1)) {
                val a = tmp[i * w + x]
                if (a < m) m = a
            }
            out[y * w + x] = m
        }
    }
    return out
}

/**
 * Builds the saturation / contrast / lightness filter, or returns null when
 * all three are 0. Contrast scales each channel around mid-grey 128; lightness
 * adds an offset of up to 127.
 */
private fun colorFilterFor(settings: StickerSettings): ColorMatrixColorFilter? {
    val hasContrastOrLightness = settings.contrast != 0f || settings.lightness != 0f
    if (!hasContrastOrLightness && settings.saturation == 0f) return null

    val matrix = ColorMatrix()

    if (settings.saturation != 0f) {
        // A saturation of -1 gives greyscale.
        matrix.setSaturation(1f + settings.saturation)
    }

    if (hasContrastOrLightness) {
        val scale = 1f + settings.contrast
        // This offset keeps 128 fixed: 128 * scale + 128 * (1 - scale) = 128. Contrast 0.5 gives
        // scale 1.5 and an offset of -64 plus the lightness term.
        val offset = 127f * settings.lightness + 128f * (1f - scale)
        val contrastMatrix = ColorMatrix(
            floatArrayOf(
                scale, 0f, 0f, 0f, offset,
                0f, scale, 0f, 0f, offset,
                0f, 0f, scale, 0f, offset,
                0f, 0f, 0f, 1f, 0f,
            )
        )
        // postConcat applies contrast and lightness after saturation.
        matrix.postConcat(contrastMatrix)
    }

    return ColorMatrixColorFilter(matrix)
}

/**
 * Decorates a downsized working copy for the live editor (see
 * [PREVIEW_MAX_EDGE]). Images already within the cap are decorated at full
 * res.
 */
fun decoratePreview(raw: Bitmap, settings: StickerSettings, maxEdge: Int = PREVIEW_MAX_EDGE): Bitmap {
    val longest = max(raw.width, raw.height)
    if (longest <= maxEdge) return decorateSticker(raw, settings)
    // A 2048x1024 image with maxEdge 512 gives ratio 0.25 and a 512x256 copy. The ratio is passed
    // as scale so the shadow shrinks too.
    val ratio = maxEdge.toFloat() / longest
    val small = Bitmap.createScaledBitmap(
        raw,
        (raw.width * ratio).roundToInt().coerceAtLeast(1),
        (raw.height * ratio).roundToInt().coerceAtLeast(1),
        true,
    )
    val result = decorateSticker(small, settings, scale = ratio)
    // When decorateSticker returned its input unchanged, the result is small and must stay alive.
    if (result !== small) small.recycle()
    return result
}
