/*
 * Helpers for Robolectric tests of the sticker app: they draw bitmaps, write a sticker library
 * where StickerStore reads it, launch and close MainActivity, and wait on the Compose UI.
 * StickerStore lives for the whole process, so its private loaded flag is reached by reflection:
 * seedLibrary clears it before writing files, and App.after waits for it before closing
 * activities. Every wait is bounded by WAIT_MS.
 */
package com.dorsania.sticker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsania.sticker.data.StickerStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.robolectric.Shadows.shadowOf

val context: Context get() = ApplicationProvider.getApplicationContext()

val stickerDir: File get() = File(context.filesDir, "stickers")

private val storeLoaded = StickerStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }

/** StickerStore is process-wide: make the next ensureLoaded read this test's files. */
fun resetStore() = storeLoaded.setBoolean(StickerStore, false)

/** A white (or transparent) photo with coloured rectangles, each given as left, top, right, bottom, colour. */
fun photo(width: Int, height: Int, vararg shapes: IntArray, background: Int = Color.WHITE): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(background)
    // Each shape is destructured into its first five entries, so a shape with fewer throws; every
    // rectangle gets a fresh Paint in its colour.
    shapes.forEach { (l, t, r, b, c) -> canvas.drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(), Paint().apply { color = c }) }
    return bitmap
}

/**
 * Missing parent folders are created first; PNG is lossless, so the quality of 100 changes
 * nothing, and the file is returned for chaining.
 */
fun Bitmap.writeTo(file: File): File = file.also { f -> f.parentFile?.mkdirs(); f.outputStream().use { compress(Bitmap.CompressFormat.PNG, 100, it) } }

/** Writes stickers (id to tags) as StickerStore stores them: a PNG each and index.json. */
fun seedLibrary(vararg stickers: Pair<String, List<String>>) {
    resetStore()
    val index = JSONArray()
    stickers.forEachIndexed { i, (id, tags) ->
        photo(40, 40, intArrayOf(5, 5, 35, 35, Color.rgb(40 * i, 90, 200)), background = Color.TRANSPARENT)
            .writeTo(File(stickerDir, "$id.png"))
        // createdAt is the sticker's position, so argument order is creation order; the tags key
        // is left out when a sticker has no tags.
        index.put(JSONObject().put("id", id).put("createdAt", i).apply { if (tags.isNotEmpty()) put("tags", JSONArray(tags)) })
    }
    // mkdirs here covers a call with no stickers, which writes an empty array.
    File(stickerDir.apply { mkdirs() }, "index.json").writeText(index.toString())
}

/** Starts the app as Android does, and closes it after the test so that it keeps nothing busy. */
class App : ExternalResource() {
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // On Android, ML Kit's init provider initializes ML Kit at process start; Robolectric creates
        // manifest providers only when they are first resolved, and keeps its process.
        MlKitContext.initializeIfNeeded(context)
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    override fun after() {
        // A test can end before the app's first load returns; left running, that load would mark the
        // next test's store as loaded with this test's library.
        val end = System.currentTimeMillis() + WAIT_MS
        // Polls every 10 ms and stops once nothing was launched, the store reports loaded, or
        // WAIT_MS passes; the activities are closed either way.
        while (scenarios.isNotEmpty() && !storeLoaded.getBoolean(StickerStore) && System.currentTimeMillis() < end) Thread.sleep(10)
        scenarios.forEach { it.close() }
    }
}

/** Answers the activity's next request for a result (a picker or a document) with [data]. */
fun ActivityScenario<MainActivity>.answer(data: Intent) = onActivity {
    // Takes the next activity started for a result and replies against its intent, so that
    // request's callback gets RESULT_OK with data.
    val request = shadowOf(it).nextStartedActivityForResult
    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, data)
}

fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

// Wall-clock bound for every wait, generous for a cold JVM on a slow machine.
const val WAIT_MS = 30_000L

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(WAIT_MS) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits for exactly count nodes described as Sticker, so it also waits for extra ones to go.
 */
fun ComposeTestRule.waitForStickers(count: Int) =
    waitUntil(WAIT_MS) { onAllNodesWithContentDescription("Sticker").fetchSemanticsNodes().size == count }
