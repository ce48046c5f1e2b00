/*
 * Keeps a sticker library as two StateFlows, the item list and the tag display order, and mirrors
 * them to per-sticker PNGs, index.json and tags.json in the app's files directory. ensureLoaded
 * fills both flows from disk once. Each later mutation replaces the whole flow value, then
 * rewrites the matching JSON file through a temp file renamed over it. After any change to item
 * tags, reconcileTagOrder brings the tag order back in line with the tags actually in use. Export
 * writes a snapshot of the list into one ZIP; import reads a ZIP fully into memory, merges new ids
 * and saves the archive's defaults through SettingsRepository.
 */
package com.dorsania.sticker.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent library of stickers. Images are PNGs on disk; the index and the
 * tag order are JSON.
 *
 * Export/import uses a single ZIP archive holding manifest.json, index.json,
 * tags.json, settings.json, and the PNGs under images/.
 */
object StickerStore {

    /**
     * List order is display order. add puts new items first, import appends them, and setOrder
     * rearranges them; every change assigns a new list so collectors are notified.
     */
    private val _items = MutableStateFlow<List<StickerItem>>(emptyList())
    val items: StateFlow<List<StickerItem>> = _items.asStateFlow()

    /** User-curated tag display order. */
    private val _tagOrder = MutableStateFlow<List<String>>(emptyList())
    val tagOrder: StateFlow<List<String>> = _tagOrder.asStateFlow()

    @Volatile private var loaded = false

    /**
     * mkdirs runs on every call, so no caller has to check that the directory exists; it is
     * harmless when the directory is already there.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, "stickers").apply { mkdirs() }

    /**
     * The PNG name is the id plus .png; ids come from add's UUID or from an imported index.
     */
    fun fileFor(context: Context, id: String): File = File(dir(context), "$id.png")
    private fun indexFile(context: Context) = File(dir(context), "index.json")
    private fun tagsFile(context: Context) = File(dir(context), "tags.json")

    /** Cold-start load: index, tag order, orphan purge; later calls return at once. */
    suspend fun ensureLoaded(context: Context) = withContext(Dispatchers.IO) {
        // Returns before any disk work once loading has finished.
        if (loaded) return@withContext
        _items.value = readIndex(context)
        _tagOrder.value = readTagOrder(context)
        // Purge tag-order entries for tags no sticker uses anymore and append missing ones
        reconcileTagOrder(context, _items.value)

        // Flag is set last, so a failure above leaves the store marked as not loaded.
        loaded = true
    }

    suspend fun add(
        context: Context,
        raw: Bitmap,
        settings: StickerSettings,
        tags: List<String> = emptyList(),
    ): StickerItem = withContext(Dispatchers.IO) {
        // Random UUIDs make new ids practically unique against both local and imported stickers.
        val id = UUID.randomUUID().toString()
        // PNG is lossless, so the quality argument has no effect on the pixels stored.
        fileFor(context, id).outputStream().use { raw.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Duplicate tags are removed here but not trimmed, unlike toggleTag and renameTag.
        val item = StickerItem(id, System.currentTimeMillis(), settings, tags.distinct())
        // Newest first
        _items.value = listOf(item) + _items.value
        // The index is written before the tag order is reconciled, so a new tag is on disk in the
        // index first.
        writeIndex(context, _items.value)
        reconcileTagOrder(context, _items.value)

        item
    }

    suspend fun updateSettings(context: Context, id: String, settings: StickerSettings) = withContext(Dispatchers.IO) {
        // An unknown id leaves every item unchanged, but the index is still rewritten.
        _items.value = _items.value.map { if (it.id == id) it.copy(settings = settings) else it }
        writeIndex(context, _items.value)
    }

    suspend fun delete(context: Context, id: String) = withContext(Dispatchers.IO) {
        // The image is removed before the index entry; a missing file just makes delete return
        // false.
        fileFor(context, id).delete()
        _items.value = _items.value.filter { it.id != id }
        writeIndex(context, _items.value)
        reconcileTagOrder(context, _items.value)
    }

    /** Toggles a tag on one sticker — an item can carry any number of tags. */
    suspend fun toggleTag(context: Context, id: String, tag: String) = withContext(Dispatchers.IO) {
        // A blank tag returns from the whole call, so nothing is written.
        val t = tag.trim().ifEmpty { return@withContext }
        _items.value = _items.value.map {
            // Example: tags [a, b] toggling b gives [a]; toggling c gives [a, b, c], with new tags
            // appended at the end.
            if (it.id != id) it else it.copy(tags = if (t in it.tags) it.tags - t else it.tags + t)
        }
        writeIndex(context, _items.value)
        reconcileTagOrder(context, _items.value)
    }

    /** Renaming a tag retags every sticker carrying it, preserving membership. */
    suspend fun renameTag(context: Context, from: String, to: String) = withContext(Dispatchers.IO) {
        // Only the new name is trimmed; from must match a stored tag exactly.
        val newName = to.trim().ifEmpty { return@withContext }
        _items.value = _items.value.map {
            // Example: [x, y] renaming x to z gives [y, z], so the new name moves to the end;
            // renaming x to y gives [y, y], which distinct reduces to [y].
            if (from in it.tags) it.copy(tags = (it.tags - from + newName).distinct()) else it
        }
        writeIndex(context, _items.value)
        val order = _tagOrder.value.toMutableList()
        val i = order.indexOf(from)
        if (i >= 0) {
            // If the new name is already listed, the old slot is dropped so the name appears once
            // at its existing position. Example: order [a, b, c] renaming a to c gives [b, c];
            // renaming a to d gives [d, b, c].
            if (newName in order) order.removeAt(i) else order[i] = newName
            _tagOrder.value = order
            writeTagOrder(context, order)
        }
        // Appends the new name if from was not in the order, and drops any entry no sticker now
        // uses.
        reconcileTagOrder(context, _items.value)
    }

    /** Deletes a tag from all stickers (stickers themselves are kept). */
    suspend fun deleteTag(context: Context, tag: String) = withContext(Dispatchers.IO) {
        // The tag is not trimmed; when no sticker carries it, items are unchanged but the index is
        // still rewritten.
        _items.value = _items.value.map {
            if (tag in it.tags) it.copy(tags = it.tags - tag) else it
        }
        writeIndex(context, _items.value)
        reconcileTagOrder(context, _items.value)
    }

    suspend fun moveTag(context: Context, tag: String, move: TagMove) = withContext(Dispatchers.IO) {
        val order = _tagOrder.value.toMutableList()
        val i = order.indexOf(tag)
        // An unknown tag returns without a write.
        if (i < 0) return@withContext
        when (move) {
            // Left and Right swap with the neighbour, while Start and End remove and reinsert.
            // Example: for [a, b, c], Left on c gives [a, c, b] and Start on c gives [c, a, b]. At
            // a boundary each branch returns without writing.
            TagMove.Left -> if (i > 0) { order[i] = order[i - 1]; order[i - 1] = tag } else return@withContext
            TagMove.Right -> if (i < order.lastIndex) { order[i] = order[i + 1]; order[i + 1] = tag } else return@withContext
            TagMove.Start -> if (i > 0) { order.removeAt(i); order.add(0, tag) } else return@withContext
            TagMove.End -> if (i < order.lastIndex) { order.removeAt(i); order.add(tag) } else return@withContext
        }
        _tagOrder.value = order
        writeTagOrder(context, order)
    }

    /** Keeps tag-order covering every actually-used tag: appends new, purges orphans. */
    private fun reconcileTagOrder(context: Context, items: List<StickerItem>) {
        // Tags in order of first appearance across the item list, which is newest first.
        val tags = items.flatMap { it.tags }.distinct()
        val current = _tagOrder.value
        // Keeps surviving entries in their curated order and appends new ones. Example: current
        // [b, z, a] with used tags [a, b, c] gives [b, a] + [c] = [b, a, c].
        val next = current.filter { it in tags } + tags.filter { it !in current }
        // Skips the flow update and the disk write when nothing changed.
        if (next != current) {
            _tagOrder.value = next
            writeTagOrder(context, next)
        }
    }

    // tags.json is a flat array of the user-curated tag display order.
    private fun readTagOrder(context: Context): List<String> {
        val f = tagsFile(context)
        if (!f.exists()) return emptyList()
        return try {
            // Any read or parse failure yields an empty order; reconcileTagOrder at load then
            // rebuilds it from the item tags.
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifBlank { null } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun writeTagOrder(context: Context, order: List<String>) {
        // Writes to a uniquely named .part file in the same directory, then renames it onto
        // tags.json, so a reader sees either the old file or the new one.
        File.createTempFile("tags", ".part", dir(context)).apply { writeText(JSONArray(order).toString()) }.renameTo(tagsFile(context))
    }

    // Reads the tags array, falling back to an older single "tag" field.
    private fun readTags(o: JSONObject): List<String> = when {
        // When both keys are present, tags wins and the single tag field is ignored.
        o.has("tags") -> {
            val arr = o.getJSONArray("tags")
            (0 until arr.length()).mapNotNull { arr.optString(it).trim().ifBlank { null } }
        }
        o.has("tag") -> listOfNotNull(o.optString("tag").trim().ifBlank { null })
        else -> emptyList()
    }

    suspend fun setOrder(context: Context, orderedIds: List<String>) = withContext(Dispatchers.IO) {
        val byId = _items.value.associateBy { it.id }
        // Example: items [A, B, C, D] with orderedIds [C, X, A] gives [C, A] + [B, D] = [C, A, B,
        // D]. Unknown ids are dropped, and unlisted items keep their relative order at the end.
        val reordered = orderedIds.mapNotNull { byId[it] } + _items.value.filter { it.id !in orderedIds }
        _items.value = reordered
        writeIndex(context, _items.value)
    }

    suspend fun loadRaw(context: Context, id: String): Bitmap? = withContext(Dispatchers.IO) {
        val f = fileFor(context, id)
        // Also returns null when the file exists but cannot be decoded.
        if (f.exists()) BitmapFactory.decodeFile(f.absolutePath) else null
    }

    /**
     * Decodes the stored PNG at the largest power-of-2 sample size that keeps its
     * longest edge at least [reqEdge].
     */
    suspend fun loadRawSampled(context: Context, id: String, reqEdge: Int): SampledRaw? =
        withContext(Dispatchers.IO) {
            val f = fileFor(context, id)
            if (!f.exists()) return@withContext null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.absolutePath, bounds)
            // A bounds-only decode of an unreadable file leaves -1 sizes, so coerceAtLeast(1)
            // keeps the division below from using zero or a negative value.
            val full = maxOf(bounds.outWidth, bounds.outHeight).coerceAtLeast(1)
            var sample = 1
            // Doubles the sample while the halved edge still reaches reqEdge. Example: full 3000
            // with reqEdge 700: 1500 ≥ 700 gives 2, 750 ≥ 700 gives 4, 375 < 700 stops at 4, which
            // decodes to about 750.
            while (full / (sample * 2) >= reqEdge) sample *= 2
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = BitmapFactory.decodeFile(f.absolutePath, opts) ?: return@withContext null
            // Ratio of the decoded longest edge to the full-size one, measured from the
            // actual decoded bitmap rather than assumed from the sample size.
            val scale = maxOf(bmp.width, bmp.height).toFloat() / full
            // Example: a 750 edge decoded from 3000 gives scale 0.25, which the caller can use to
            // map between sampled and full-size coordinates.
            SampledRaw(bmp, scale)
        }

    // Missing fields (e.g. crop in older entries) read as 0.
    private fun parseItem(o: JSONObject): StickerItem = StickerItem(
        id = o.getString("id"),
        createdAt = o.optLong("createdAt", 0L),
        settings = StickerSettings(
            borderPercent = o.optDouble("borderPct", 0.0).toFloat(),
            shadowStrength = o.optDouble("shadow", 0.0).toFloat(),
            contrast = o.optDouble("contrast", 0.0).toFloat(),
            lightness = o.optDouble("lightness", 0.0).toFloat(),
            saturation = o.optDouble("saturation", 0.0).toFloat(),
            sharpness = o.optDouble("sharpness", 0.0).toFloat(),
            cropPercent = o.optDouble("cropPct", 0.0).toFloat(),
        ),
        tags = readTags(o),
    )

    /**
     * Key names must match the ones parseItem reads (borderPct, shadow, cropPct…), or the values
     * come back as 0 on the next load.
     */
    private fun itemJson(it: StickerItem): JSONObject = JSONObject().apply {
        put("id", it.id)
        put("createdAt", it.createdAt)
        put("borderPct", it.settings.borderPercent)
        put("shadow", it.settings.shadowStrength)
        put("contrast", it.settings.contrast)
        put("lightness", it.settings.lightness)
        put("saturation", it.settings.saturation)
        put("sharpness", it.settings.sharpness)
        put("cropPct", it.settings.cropPercent)
        // Emitted in order so tags keep their applied order; omitted when empty.
        if (it.tags.isNotEmpty()) put("tags", JSONArray(it.tags))
    }

    /**
     * Shared by writeIndex and export, so the archived index.json has the same format as the
     * on-disk one.
     */
    private fun indexJson(items: List<StickerItem>): String {
        val arr = JSONArray()
        items.forEach { arr.put(itemJson(it)) }
        return arr.toString()
    }

    private fun readIndex(context: Context): List<StickerItem> {
        val f = indexFile(context)
        // No index means a new library, which reads as empty.
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { i ->
                // A malformed entry is dropped alone; the rest of the library still loads.
                val item = try { parseItem(arr.getJSONObject(i)) } catch (e: Exception) { null } ?: return@mapNotNull null
                // Drop entries whose image file is missing
                if (fileFor(context, item.id).exists()) item else null
            }
        } catch (e: Exception) {
            // If the file as a whole fails to parse, the whole list reads as empty; only
            // single-entry failures are dropped alone.
            emptyList()
        }
    }

    private fun writeIndex(context: Context, items: List<StickerItem>) {
        // Written beside the index and renamed onto it, so the index is never left partly written
        // (a partly written index would read as an empty library).
        File.createTempFile("index", ".part", dir(context)).apply { writeText(indexJson(items)) }.renameTo(indexFile(context))
    }

    // — Archive export / import —

    // Archive layout version written to the manifest.
    private const val ARCHIVE_FORMAT = 1
    /**
     * The fixed entry names that export writes and import looks up.
     */
    private const val ENTRY_MANIFEST = "manifest.json"
    private const val ENTRY_INDEX = "index.json"
    private const val ENTRY_TAGS = "tags.json"
    private const val ENTRY_SETTINGS = "settings.json"
    /**
     * Images are stored as images/<id>.png, which is how import pairs each index entry with its
     * bytes.
     */
    private const val IMAGE_DIR = "images/"

    /** Writes the whole library to [output] as a single archive. */
    suspend fun exportArchive(
        context: Context,
        output: OutputStream,
        defaults: StickerSettings,
        appVersion: String,
        appVersionCode: Int,
    ) = withContext(Dispatchers.IO) {
        // Loads first so the export never takes a snapshot of a list that has not been read from
        // disk yet.
        ensureLoaded(context)
        // Taken once so the manifest count, index and images all describe the same list; the tag
        // order is read from the live flow further down.
        val snapshot = _items.value
        // Closing the ZipOutputStream finishes the archive and also closes output.
        ZipOutputStream(output.buffered()).use { zip ->
            fun entry(name: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
            entry(
                ENTRY_MANIFEST,
                JSONObject().apply {
                    put("format", ARCHIVE_FORMAT)
                    put("app", appVersion)
                    put("appVersionCode", appVersionCode)
                    put("stickerCount", snapshot.size)
                }.toString().toByteArray(Charsets.UTF_8),
            )
            entry(ENTRY_INDEX, indexJson(snapshot).toByteArray(Charsets.UTF_8))
            entry(ENTRY_TAGS, JSONArray(_tagOrder.value).toString().toByteArray(Charsets.UTF_8))
            // Only the border and shadow defaults are exported.
            entry(
                ENTRY_SETTINGS,
                JSONObject().apply {
                    put("borderPct", defaults.borderPercent)
                    put("shadow", defaults.shadowStrength)
                }.toString().toByteArray(Charsets.UTF_8),
            )
            snapshot.forEach { item ->
                val png = fileFor(context, item.id)
                // A sticker whose PNG is missing stays in the index without an image, and import
                // will skip it.
                if (png.exists()) entry(IMAGE_DIR + item.id + ".png", png.readBytes())
            }
        }
    }

    data class ImportResult(val imported: Int, val skipped: Int)

    /**
     * Merges an archive into the live library (dedup by id, imported stickers
     * appended). Entries that fail to parse, lack their PNG or already exist
     * are skipped and counted in the result.
     */
    suspend fun importArchive(context: Context, input: InputStream): ImportResult =
        withContext(Dispatchers.IO) {
            /**
             * Loads first so the duplicate check and the append act on the real library.
             */
            ensureLoaded(context)
            // Read every archive entry into memory before committing anything.
            val entries = HashMap<String, ByteArray>()
            /**
             * The whole archive is held in memory; if two entries share a name, the later one
             * replaces the earlier.
             */
            ZipInputStream(input.buffered()).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    if (!e.isDirectory) entries[e.name] = zin.readBytes()
                    zin.closeEntry()
                    e = zin.nextEntry
                }
            }
            /**
             * Without an index.json the call throws before any file or flow has changed.
             */
            val indexBytes = entries[ENTRY_INDEX]
                ?: throw IllegalArgumentException("Not a little sticker archive")

            /**
             * Malformed index JSON also throws here, still before anything has been written.
             */
            val arr = JSONArray(String(indexBytes, Charsets.UTF_8))
            /**
             * Ids are added as stickers are imported, so a duplicate id inside the archive is also
             * skipped.
             */
            val existing = _items.value.map { it.id }.toMutableSet()
            val imported = mutableListOf<StickerItem>()
            var skipped = 0
            for (i in 0 until arr.length()) {
                val item = try { parseItem(arr.getJSONObject(i)) } catch (e: Exception) { null }
                val png = item?.let { entries[IMAGE_DIR + it.id + ".png"] }
                // Ids become file names, so ids that would resolve outside the sticker directory are skipped.
                if (item == null || png == null || item.id in existing ||
                    fileFor(context, item.id).canonicalFile.parentFile != dir(context).canonicalFile
                ) {
                    // Counts unparsable entries, entries without an image, duplicate ids and ids
                    // whose path leaves the directory.
                    skipped++
                    continue
                }
                // The PNG bytes are copied as they are, without being decoded.
                fileFor(context, item.id).outputStream().use { it.write(png) }
                existing += item.id
                imported += item
            }
            if (imported.isNotEmpty()) {
                // Imported stickers go after the existing ones, in archive order, with one index
                // write for the batch.
                _items.value = _items.value + imported
                writeIndex(context, _items.value)
            }
            // Tag display order: append any tags the device doesn't know yet.
            entries[ENTRY_TAGS]?.let { bytes ->
                runCatching {
                    // runCatching means a malformed tags.json is ignored rather than failing an
                    // import that has already written images and the index.
                    val incoming = JSONArray(String(bytes, Charsets.UTF_8)).let { a ->
                        (0 until a.length()).mapNotNull { a.optString(it).trim().ifBlank { null } }
                    }
                    val current = _tagOrder.value
                    // Example: current [a, b] with incoming [c, a, d] gives [a, b, c, d].
                    val merged = current + incoming.filter { it !in current }
                    if (merged != current) {
                        _tagOrder.value = merged
                        writeTagOrder(context, merged)
                    }
                }
            }
            // Drops order entries no sticker uses and appends used tags still missing.
            reconcileTagOrder(context, _items.value)

            // Adopt the archive's defaults so imported tiles and the settings
            // screen agree.
            entries[ENTRY_SETTINGS]?.let { bytes ->
                runCatching {
                    val o = JSONObject(String(bytes, Charsets.UTF_8))
                    // Fields missing from settings.json read as 0, and a parse or save failure is
                    // ignored.
                    SettingsRepository.save(
                        context,
                        StickerSettings(
                            borderPercent = o.optDouble("borderPct", 0.0).toFloat(),
                            shadowStrength = o.optDouble("shadow", 0.0).toFloat(),
                        ),
                    )
                }
            }
            /**
             * imported + skipped equals the number of entries in the archive's index.
             */
            ImportResult(imported = imported.size, skipped = skipped)
        }
}
