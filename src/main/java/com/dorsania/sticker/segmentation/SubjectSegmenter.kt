/*
 * Holds one subject segmentation client for the process, configured for multiple subjects, each
 * with a confidence mask and bitmap. segment wraps a Bitmap with rotation 0 and awaits the
 * client's result. moduleApi hands the same client to the module install code, and
 * isModelDownloading decides which failures mean the model is not yet usable.
 */
package com.dorsania.sticker.segmentation

import android.graphics.Bitmap

import com.google.android.gms.common.api.OptionalModuleApi
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.Subject
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions

import kotlinx.coroutines.tasks.await

/** Lazy, process-shared subject segmentation client. */
object SubjectSegmenter {

    /**
     * Built on first access, by segment or by a module check.
     */
    private val client by lazy {
        val options = SubjectSegmenterOptions.Builder()
            .enableMultipleSubjects(
                SubjectSegmenterOptions.SubjectResultOptions.Builder()
                    .enableConfidenceMask()
                    .enableSubjectBitmap()
                    .build()
            )
            .build()
        SubjectSegmentation.getClient(options)
    }

    internal val moduleApi: OptionalModuleApi get() = client

    suspend fun segment(bitmap: Bitmap): List<Subject> {
        val image = InputImage.fromBitmap(bitmap, 0)
        return client.process(image).await().subjects
    }

    /** The subject model isn't available (still downloading or not yet installed). */
    fun isModelDownloading(throwable: Throwable): Boolean {
        val ml = throwable as? MlKitException ?: return false
        if (ml.errorCode == MlKitException.UNAVAILABLE) return true
        val message = ml.message ?: return false
        // Only reached for a non-UNAVAILABLE error; the match on either word ignores case.
        return message.contains("download", true) || message.contains("module", true)
    }
}
