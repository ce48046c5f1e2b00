/*
 * Covers creating a sticker from a photo: picking or receiving an image, tapping a subject to
 * choose it, adjusting the style and saving. It also covers the no-subject and cancel paths. Test
 * photos are drawn with photo() from rectangles given as left, top, right, bottom and colour, and
 * pickSubject is checked directly with hand-built ML Kit Subjects.
 */
package com.dorsania.sticker

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorsania.sticker.data.SettingsRepository
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.segmentation.pickSubject
import com.google.mlkit.vision.segmentation.subject.Subject
import java.io.File
import java.nio.FloatBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EditorTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = App()

    /**
     * Red is 100 × 120, and blue is 100 × 100, centred at (220, 100).
     */
    private val red = intArrayOf(20, 40, 120, 160, Color.RED)
    private val blue = intArrayOf(170, 50, 270, 150, Color.BLUE)
    private fun twoShapes(): Uri = Uri.fromFile(photo(300, 200, red, blue).writeTo(File(context.cacheDir, "shapes.png")))

    @Test fun newStickerFromAPickedPhoto() {
        seedLibrary()
        // Saved defaults seed the new sticker's style, so the 0.3 shadow should survive alongside
        // the border set below.
        SettingsRepository.save(context, StickerSettings(shadowStrength = 0.3f))
        val scenario = app.launch()
        rule.onNodeWithText("＋").performClick()
        // Answers the picker opened by "＋" with the shapes photo's file URI.
        scenario.answer(Intent().setData(twoShapes()))
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithContentDescription("Sticker preview").fetchSemanticsNodes().isNotEmpty() }

        // Tap the blue shape: map its photo pixel to the fitted image on screen.
        val photoNode = rule.onNodeWithContentDescription("Photo")
        val size = photoNode.fetchSemanticsNode().size
        // The photo is fitted inside the node at its aspect ratio, so scale by the smaller ratio
        // and offset by half the leftover space. For example, a 600 × 600 node gives fit 2, no
        // side gap and a 100 px top gap, for a tap at (440, 300).
        val fit = minOf(size.width / 300f, size.height / 200f)
        photoNode.performTouchInput { click(Offset((size.width - 300 * fit) / 2 + 220 * fit, (size.height - 200 * fit) / 2 + 100 * fit)) }
        // The first slider is the border, so 5 lands in borderPercent.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        rule.onNodeWithText("Save").performClick()

        rule.waitForStickers(1)
        val item = StickerStore.items.value.single()
        assertEquals(StickerSettings(borderPercent = 5f, shadowStrength = 0.3f), item.settings)
        val stored = BitmapFactory.decodeFile(StickerStore.fileFor(context, item.id).path)
        // The stored sticker is cut to the chosen subject's 100 × 100 box, so blue rather than red
        // was picked; its centre pixel (50, 50) is blue.
        assertEquals(100 to 100, stored.width to stored.height)
        assertEquals(Color.BLUE, stored.getPixel(50, 50))
    }

    /**
     * A shared image opens the editor directly, and backing out must return to the empty archive
     * without storing a sticker.
     */
    @Test fun sharedImageOpensTheEditorAndBackStoresNothing() {
        seedLibrary()
        val scenario = app.launch(
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, twoShapes()),
        )
        rule.waitForText("New sticker")
        scenario.back()
        rule.waitForText("No stickers yet")
        assertTrue(StickerStore.items.value.isEmpty())
    }

    @Test fun aPhotoWithoutSubjectSaysSoAndCannotBeSaved() {
        seedLibrary()
        // A uniformly green photo offers no subject, so the editor shows the message and keeps
        // Save disabled.
        val flat = Uri.fromFile(photo(120, 80, background = Color.GREEN).writeTo(File(context.cacheDir, "flat.png")))
        app.launch(Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, flat))
        rule.waitForText("No subject found in this photo.")
        rule.onNodeWithText("Save").assertIsNotEnabled()
    }

    /**
     * Builds a Subject at (x, y) of size w × h, wrapping the optional confidence mask in a
     * FloatBuffer; null means no mask.
     */
    private fun subject(x: Int, y: Int, w: Int, h: Int, mask: FloatArray? = null) =
        Subject(x, y, w, h, mask?.let { FloatBuffer.wrap(it) }, null)

    @Test fun pickSubjectRules() {
        // An L-shaped mask: only the left column and the bottom row of its 10 x 10 box.
        val l = subject(0, 0, 10, 10, FloatArray(100) { if (it % 10 == 0 || it >= 90) 1f else 0f })
        val near = subject(12, 0, 4, 4)
        // Inside the L's box but off its mask: under the confidence floor, so the nearest centre wins.
        assertEquals(near, pickSubject(listOf(l, near), 9, 1))
        // Point (0, 5) reads index 50 on the left column, which is 1, so the L wins.
        assertEquals(l, pickSubject(listOf(l, near), 0, 5))
        // Two full-confidence hits: the later subject wins the tie.
        val a = subject(0, 0, 10, 10)
        val b = subject(5, 5, 10, 10)
        // Point (7, 7) lies inside both unmasked boxes.
        assertEquals(b, pickSubject(listOf(a, b), 7, 7))
        // Outside every box: the nearest centre.
        assertEquals(a, pickSubject(listOf(a, b), -10, 0))
        // An empty list yields null.
        assertEquals(null, pickSubject(emptyList(), 1, 1))
    }
}
