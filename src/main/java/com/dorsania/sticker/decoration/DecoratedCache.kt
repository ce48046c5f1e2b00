package com.dorsania.sticker.decoration

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Disk cache of pre-rendered decorated stickers, PNGs with the decoration baked in. The file name
 * is derived from the sticker id and every decoration value, so a same-key file stays valid; a
 * new render deletes the files left by older decorations of the same sticker.
 *
 * Two sizes are kept: a full PNG (edge at most [FULL_MAX_EDGE]) and a thumbnail
 * (edge at most [THUMB_MAX_EDGE]).
 */
object DecoratedCache {

    private const val FULL_MAX_EDGE = 512
    private const val THUMB_MAX_EDGE = 320

    // Whole-process guard: only one render pass runs at a time. Disk hits don't take it.
    private val renderMutex = Mutex()

    /**
     * Created on every call so the directory exists even after the cache directory was emptied.
     */
    private fun fullDir(context: Context): File = File(context.cacheDir, "decorated").apply { mkdirs() }
    internal fun thumbDir(context: Context): File = File(context.cacheDir, "thumbs").apply { mkdirs() }

    /** A key over every decoration value. */
    private fun key(s: StickerSettings): String =
        "b${s.borderPercent}.s${s.shadowStrength}.c${s.contrast}.l${s.lightness}" +
            ".t${s.saturation}.h${s.sharpness}.r${s.cropPercent}"

    private const val SEP = "__"

    /**
     * With borderPercent 10 and shadowStrength 5, the name starts "<id>__b10.s5." and ends ".png".
     */
    internal fun fileName(item: StickerItem): String = "${item.id}$SEP${key(item.settings)}.png"

    /**
     * The full decorated PNG, rendering it if needed. Null if there is no raw source or the
     * render failed.
     */
    suspend fun getFile(context: Context, item: StickerItem): File? =
        ensure(File(fullDir(context), fileName(item)), context, item, FULL_MAX_EDGE)

    /** The full decorated bitmap. */
    suspend fun get(context: Context, item: StickerItem): Bitmap? = withContext(Dispatchers.IO) {
        val file = getFile(context, item) ?: return@withContext null
        BitmapFactory.decodeFile(file.absolutePath)
    }

    /** The decorated thumbnail bitmap. */
    suspend fun getThumb(context: Context, item: StickerItem): Bitmap? = withContext(Dispatchers.IO) {
        val file = File(thumbDir(context), fileName(item))
        ensure(file, context, item, THUMB_MAX_EDGE)?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }

    /** Drop every cached file for a sticker, in both dirs. */
    fun deleteFor(context: Context, id: String) {
        listOf(fullDir(context), thumbDir(context)).forEach { dir ->
            dir.listFiles()?.forEach { if (it.name.startsWith("$id$SEP")) it.delete() }
        }
    }

    /** Wipe the whole cache. */
    fun clearAll(context: Context) {
        listOf(fullDir(context), thumbDir(context)).forEach { dir ->
            dir.listFiles()?.forEach { it.delete() }
        }
    }

    /** Delete cache files whose sticker no longer exists. */
    fun sweepOrphans(context: Context, validIds: Set<String>) {
        listOf(fullDir(context), thumbDir(context)).forEach { dir ->
            dir.listFiles()?.forEach { f ->
                if (f.name.substringBefore(SEP) !in validIds) f.delete()
            }
        }
    }

    private suspend fun ensure(file: File, context: Context, item: StickerItem, maxEdge: Int): File? =
        withContext(Dispatchers.IO) {
            if (!file.exists()) renderMutex.withLock {
                // Checked again under the lock: another caller waiting on the same file may have
                // rendered it while this one waited.
                if (!file.exists()) render(context, item, file, maxEdge)
            }
            // Render can finish without writing a file (no raw source, or a failure), so existence
            // is checked again instead of assuming success.
            file.takeIf { it.exists() }
        }

    private suspend fun render(context: Context, item: StickerItem, file: File, maxEdge: Int) {
        // A render must never crash the app: whatever goes wrong, delete any partial file and
        // leave the caller with no file.
        try {
            val raw = StickerStore.loadRawSampled(context, item.id, maxEdge) ?: return
            val decorated = decorateSticker(raw.bitmap, item.settings, raw.scaleFromOriginal)
            // Written beside the target and renamed onto it, so a caller that checks existence
            // outside the lock never sees a partly written PNG.
            val partial = File(file.parentFile, "${file.name}.part")
            FileOutputStream(partial).use { decorated.compress(Bitmap.CompressFormat.PNG, 100, it) }
            partial.renameTo(file)
            // The decorated bitmap may be the raw bitmap itself; recycling it twice is avoided by
            // this identity check.
            if (decorated !== raw.bitmap) decorated.recycle()
            raw.bitmap.recycle()
            // This render supersedes any file left by an older decoration of the same sticker.
            file.parentFile?.listFiles()?.forEach {
                // The prefix includes the separator, so id "ab" never matches files of id "abc";
                // the file just written is kept.
                if (it.name.startsWith("${item.id}$SEP") && it.name != file.name) it.delete()
            }
        } catch (t: Throwable) {
            // Existence alone counts as a cache hit, so no file is left under the target name; the
            // partly written .part file goes too.
            file.delete()
            File(file.parentFile, "${file.name}.part").delete()
        }
    }
}
