/*
 * Stand-in for ML Kit subject segmentation (play-services-mlkit-subject-segmentation), which no
 * registry serves: only the members that the app calls, doing the work with a plain rule instead
 * of the on-device model. Pixels with alpha under half or, in an opaque image, close in colour to
 * the commonest colour of the image's border are background; the rest group into 4-connected
 * regions, and each region that is not tiny is one subject.
 */
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import com.google.android.gms.common.Feature
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer
import java.util.concurrent.Executors
import kotlin.math.abs

object SubjectSegmentation {
    @JvmStatic
    fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(internal val subjectResultOptions: SubjectResultOptions?) {
    class Builder {
        private var subjectResultOptions: SubjectResultOptions? = null
        fun enableMultipleSubjects(options: SubjectResultOptions) = apply { subjectResultOptions = options }
        fun build() = SubjectSegmenterOptions(subjectResultOptions)
    }

    class SubjectResultOptions private constructor(
        internal val confidenceMask: Boolean,
        internal val subjectBitmap: Boolean,
    ) {
        class Builder {
            private var confidenceMask = false
            private var subjectBitmap = false
            fun enableConfidenceMask() = apply { confidenceMask = true }
            fun enableSubjectBitmap() = apply { subjectBitmap = true }
            fun build() = SubjectResultOptions(confidenceMask, subjectBitmap)
        }
    }
}

class SubjectSegmentationResult internal constructor(val subjects: List<Subject>)

/** One subject: its box in the image, a box-sized row-major mask and a box-sized cut-out. */
class Subject internal constructor(
    val startX: Int,
    val startY: Int,
    val width: Int,
    val height: Int,
    val confidenceMask: FloatBuffer?,
    val bitmap: Bitmap?,
)

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi {

    /** Nothing to download: ModuleInstall reports an api without optional features as available. */
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()

    /**
     * Only bitmap input is handled; any other InputImage fails the task with INVALID_ARGUMENT,
     * where ML Kit also accepts media images and byte buffers.
     */
    fun process(image: InputImage): Task<SubjectSegmentationResult> = Tasks.call(executor) {
        val bitmap = image.bitmapInternal
            ?: throw MlKitException("Only bitmap input is supported", MlKitException.INVALID_ARGUMENT)
        SubjectSegmentationResult(segment(bitmap))
    }

    private fun segment(bitmap: Bitmap): List<Subject> {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val opaque = pixels.all { it ushr 24 >= 128 }
        val ground = if (opaque) borderColour(pixels, w, h) else 0
        val foreground = BooleanArray(w * h) { i ->
            val p = pixels[i]
            p ushr 24 >= 128 && !(opaque && close(p, ground))
        }

        val label = IntArray(w * h) { -1 }
        val queue = IntArray(w * h)
        val minSize = (w * h * MIN_SHARE).toInt().coerceAtLeast(1)
        val resultOptions = options.subjectResultOptions
        val subjects = mutableListOf<Subject>()
        var regions = 0
        for (seed in pixels.indices) {
            if (!foreground[seed] || label[seed] >= 0) continue
            // Breadth-first fill of one 4-connected region, tracking its box.
            var head = 0
            var tail = 0
            queue[tail++] = seed
            label[seed] = regions
            var minX = w; var minY = h; var maxX = -1; var maxY = -1
            while (head < tail) {
                val i = queue[head++]
                val x = i % w
                val y = i / w
                minX = minOf(minX, x); maxX = maxOf(maxX, x)
                minY = minOf(minY, y); maxY = maxOf(maxY, y)
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1, if (y > 0) i - w else -1, if (y < h - 1) i + w else -1)) {
                    if (n >= 0 && foreground[n] && label[n] < 0) {
                        label[n] = regions
                        queue[tail++] = n
                    }
                }
            }
            val region = regions++
            if (tail < minSize) continue
            val bw = maxX - minX + 1
            val bh = maxY - minY + 1
            val mask = FloatArray(bw * bh)
            val cut = IntArray(bw * bh)
            for (y in 0 until bh) for (x in 0 until bw) {
                val i = (minY + y) * w + minX + x
                if (label[i] == region) {
                    // The mask holds only 0 or 1 here, where ML Kit's confidence mask gives each
                    // pixel a confidence between 0 and 1.
                    mask[y * bw + x] = 1f
                    cut[y * bw + x] = pixels[i]
                }
            }
            subjects += Subject(
                minX, minY, bw, bh,
                if (resultOptions?.confidenceMask == true) FloatBuffer.wrap(mask) else null,
                if (resultOptions?.subjectBitmap == true) Bitmap.createBitmap(cut, bw, bh, Bitmap.Config.ARGB_8888) else null,
            )
        }
        return subjects
    }

    /** The commonest colour among the image's border pixels. */
    private fun borderColour(pixels: IntArray, w: Int, h: Int): Int {
        val counts = HashMap<Int, Int>()
        for (x in 0 until w) {
            counts.merge(pixels[x], 1, Int::plus)
            counts.merge(pixels[(h - 1) * w + x], 1, Int::plus)
        }
        for (y in 0 until h) {
            counts.merge(pixels[y * w], 1, Int::plus)
            counts.merge(pixels[y * w + w - 1], 1, Int::plus)
        }
        return counts.maxByOrNull { it.value }?.key ?: 0
    }

    private fun close(a: Int, b: Int): Boolean =
        abs((a shr 16 and 0xFF) - (b shr 16 and 0xFF)) + abs((a shr 8 and 0xFF) - (b shr 8 and 0xFF)) +
            abs((a and 0xFF) - (b and 0xFF)) <= COLOUR_TOLERANCE

    private companion object {
        const val MIN_SHARE = 0.002f
        const val COLOUR_TOLERANCE = 48
        val executor = Executors.newSingleThreadExecutor { Thread(it, "subject-segmentation").apply { isDaemon = true } }
    }
}
