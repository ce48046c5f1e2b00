/*
 * Exercises the single-sticker screen and the decoration cache beneath it. The UI tests open
 * sticker a through openSticker and check tag editing, slider saving, hold-to-confirm buttons and
 * sharing. They compare against StickerStore state, the decorated cache directory and the intents
 * Robolectric records. The remaining tests call DecoratedCache and decorateSticker directly,
 * covering cache naming and cleanup, concurrent reads during a render, and the padding and erosion
 * arithmetic.
 */
package com.dorsania.sticker

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.DecoratedCache
import com.dorsania.sticker.decoration.decorateSticker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DetailTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = App()

    /**
     * Decorated renders are cached here under names that begin with the sticker id and two
     * underscores, which the tests use to find one sticker's files.
     */
    private val decorated get() = File(context.cacheDir, "decorated")
    /**
     * Returns null once the sticker is deleted, so assertions can check removal as well as
     * content.
     */
    private fun item(id: String) = StickerStore.items.value.firstOrNull { it.id == id }
    /**
     * Presses the labelled button for the given milliseconds of virtual event time before
     * releasing, which tests the hold-length thresholds.
     */
    private fun hold(label: String, millis: Long) = rule.onNodeWithText(label).performTouchInput {
        down(center)
        advanceEventTime(millis)
        up()
    }

    /** Opens sticker "a" (tagged cat) of a library where "b" carries dog. */
    private fun openSticker(): ActivityScenario<MainActivity> {
        seedLibrary("a" to listOf("cat"), "b" to listOf("dog"))
        val scenario = app.launch()
        rule.waitForStickers(2)
        rule.onAllNodesWithContentDescription("Sticker")[0].performClick()
        rule.waitForText("Edit sticker")
        return scenario
    }

    @Test fun detailShowsTheCachedDecorationAndBackReturns() {
        val scenario = openSticker()
        // Opening the detail screen renders and caches a's decoration; polling avoids racing the
        // background render.
        rule.waitUntil(WAIT_MS) { decorated.list()?.any { it.startsWith("a__") } == true }
        // Only one sticker image is on screen now: the opened one.
        rule.waitForStickers(1)
        scenario.back()
        rule.waitForText("Archive")
    }

    @Test fun tagsAreToggledAndAdded() {
        openSticker()
        rule.onNode(hasText("dog") and isSelectable()).performClick()
        // Selecting dog's chip appends it after cat on sticker a.
        rule.waitUntil(WAIT_MS) { item("a")?.tags == listOf("cat", "dog") }
        // A whitespace-only entry is rejected, so only "new" is appended afterwards.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithContentDescription("Add tag").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("new")
        rule.onNodeWithContentDescription("Add tag").performClick()
        rule.waitUntil(WAIT_MS) { item("a")?.tags == listOf("cat", "dog", "new") }
    }

    @Test fun sliderChangesAreSavedAndTheValueResets() {
        openSticker()
        val slider = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
        // The first progress slider is the border, and a value of 4 must reach the stored
        // settings.
        slider.performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(4f) }
        rule.waitUntil(WAIT_MS) { item("a")?.settings?.borderPercent == 4f }
        // Tapping the value label resets the border to 0.
        rule.onNodeWithText("4.0%").performClick()
        rule.waitUntil(WAIT_MS) { item("a")?.settings?.borderPercent == 0f }
        // The slider spans the panel: a tap halfway across the screen sets about half its range.
        val y = slider.fetchSemanticsNode().boundsInRoot.center.y
        rule.onRoot().performTouchInput { click(Offset(width / 2f, y)) }
        // The range allows for a tap position mapping only roughly to a slider value.
        rule.waitUntil(WAIT_MS) { (item("a")?.settings?.borderPercent ?: 0f) in 4f..6f }
    }

    @Test fun resetAndDeleteNeedAHold() {
        openSticker()
        // Gives a a non-default shadow so that a reset is observable.
        runBlocking { StickerStore.updateSettings(context, "a", StickerSettings(shadowStrength = 0.5f)) }
        // A 200 ms press is too short and the shadow stays 0.5, while the 1.5 s press below resets
        // it to defaults.
        hold("Reset", 200)
        rule.waitForIdle()
        assertEquals(0.5f, item("a")!!.settings.shadowStrength)
        hold("Reset", 1_500)
        rule.waitUntil(WAIT_MS) { item("a")?.settings == StickerSettings() }

        // A long hold on Delete returns to the archive. It removes the sticker from the store, its
        // PNG and its cached renders, and drops cat from the tag order because no sticker carries
        // it any more.
        hold("Delete", 1_500)
        rule.waitForText("Archive")
        assertNull(item("a"))
        assertFalse(StickerStore.fileFor(context, "a").exists())
        assertTrue(decorated.list().orEmpty().none { it.startsWith("a__") })
        assertEquals(listOf("dog"), StickerStore.tagOrder.value)
    }

    @Test fun shareHandsTheDecoratedPngToTheShareSheet() {
        openSticker()
        rule.onNodeWithText("Share").performClick()
        // The share starts its activity asynchronously, so the test polls for it before taking it
        // off the recorded queue.
        rule.waitUntil(WAIT_MS) { shadowOf(context as Application).peekNextStartedActivity() != null }
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND of image/png whose stream is a content URI rather than
        // a file path.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        val cached = runBlocking { DecoratedCache.getFile(context, item("a")!!) }!!
        // The shared bytes must equal the cached decorated PNG for a's current settings.
        assertArrayEquals(cached.readBytes(), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test fun cacheRules() = runBlocking {
        seedLibrary("a" to emptyList())
        val plain = StickerItem("a", 0, StickerSettings())
        // Renders once with default settings and then with a 5% border: the new file exists and
        // the older render is removed.
        val old = DecoratedCache.getFile(context, plain)!!
        val new = DecoratedCache.getFile(context, plain.copy(settings = StickerSettings(borderPercent = 5f)))!!
        assertFalse(old.exists())
        assertTrue(new.exists())
        // A sticker whose PNG does not exist yields null rather than a file.
        assertNull(DecoratedCache.getFile(context, StickerItem("missing", 0, StickerSettings())))
    }

    @Test fun aPngStillBeingWrittenIsNeverServed() = runBlocking {
        seedLibrary()
        // A 1000 px image with border and shadow keeps the render busy long enough for the loop
        // below to see the target file while it is produced.
        photo(1000, 1000, intArrayOf(100, 100, 900, 900, Color.RED), background = Color.TRANSPARENT)
            .writeTo(StickerStore.fileFor(context, "big"))
        val item = StickerItem("big", 0, StickerSettings(borderPercent = 5f, shadowStrength = 0.5f))
        // The expected cache path comes from DecoratedCache.fileName for this item.
        val target = File(decorated, DecoratedCache.fileName(item))
        val render = async(Dispatchers.IO) { DecoratedCache.getFile(context, item) }
        // A second caller that finds the file while the first one renders gets it whole.
        val seen = mutableListOf<Long>()
        while (!render.isCompleted) if (target.exists()) seen += DecoratedCache.getFile(context, item)!!.length()
        val full = render.await()!!.length()
        // Every length seen while rendering must equal the final length, so a reader never gets a
        // partial PNG.
        assertTrue(seen.all { it == full })
    }

    @Test fun decorateStickerRules() {
        val body = photo(40, 20, intArrayOf(10, 5, 30, 15, Color.RED), background = Color.TRANSPARENT)
        // Default settings return the very same bitmap instance, undecorated.
        assertSame(body, decorateSticker(body, StickerSettings()))
        // Border 10% of the mean edge (30 px) is 3 px; strength 0.5 adds 28 + 14: pad ceil(45) + 2.
        val padded = decorateSticker(body, StickerSettings(borderPercent = 10f, shadowStrength = 0.5f))
        // That is 47 px on each side, giving 40 + 94 by 20 + 94.
        assertEquals(40 + 2 * 47 to 20 + 2 * 47, padded.width to padded.height)
        // A 10% crop (radius 3) erodes the alpha only: the edge goes, the inside keeps its colour.
        val cropped = decorateSticker(body, StickerSettings(cropPercent = 10f))
        assertEquals(40 to 20, cropped.width to cropped.height)
        // Pixel (11, 6) lies one pixel inside the red rectangle's corner, within the 3 px erosion,
        // so it turns transparent; the centre (20, 10) stays red.
        assertEquals(0, Color.alpha(cropped.getPixel(11, 6)))
        assertEquals(Color.RED, cropped.getPixel(20, 10))
    }
}
