/*
 * Drives the archive screen and the sticker store through seeded libraries. Each test writes
 * sticker files and index entries with seedLibrary, launches the app, then acts through Compose
 * semantics. It then checks both the in-memory StickerStore flows and the JSON files on disk.
 * Because the store's writes are awaited here only by polling, disk checks go through waitUntil
 * rather than a single assertion, and the JSON readers tolerate files that are not yet whole.
 */
package com.dorsania.sticker

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.data.TagMove
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArchiveTest {
    /**
     * The empty rule starts no activity; every test seeds first and only then calls app.launch(),
     * so the library on disk is complete when the activity starts.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = App()

    /**
     * Tag chips are matched as selectable nodes so the same text elsewhere, such as in a menu or
     * dialog, is not picked up; "All" and "No tag" are matched the same way.
     */
    private fun chip(label: String) = rule.onNode(hasText(label) and isSelectable())
    // Read while the store may be rewriting the file: a partial read counts as no match yet.
    private fun tagsOnDisk() = runCatching { JSONArray(File(stickerDir, "tags.json").readText()) }.getOrNull()
        ?.let { a -> List(a.length()) { a.getString(it) } }
    /**
     * Returns sticker ids in stored order, or null while index.json is absent or unparsable, which
     * waitUntil treats as not yet matching.
     */
    private fun idsOnDisk() = runCatching { JSONArray(File(stickerDir, "index.json").readText()) }.getOrNull()
        ?.let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
    /**
     * Long-pressing a chip opens its menu, and the action is then clicked by its visible label,
     * e.g. "Rename…" or "Delete".
     */
    private fun manage(tag: String, action: String) {
        chip(tag).performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @Test fun startShowsTheLibraryAndSweepsOrphanedCacheFiles() {
        seedLibrary("a" to emptyList(), "b" to emptyList())
        // The orphan sits in the decorated cache under an id that no seeded sticker has, so the
        // start-up sweep is expected to remove it.
        val orphan = File(context.cacheDir, "decorated/gone__b0.0.s0.0.c0.0.l0.0.t0.0.h0.0.r0.0.png")
        orphan.parentFile!!.mkdirs()
        orphan.writeText("x")
        app.launch()
        // Waiting for both stickers first lets start-up finish before the orphan's absence is
        // checked.
        rule.waitForStickers(2)
        assertFalse(orphan.exists())
    }

    @Test fun emptyLibrarySaysSo() {
        seedLibrary()
        app.launch()
        rule.waitForText("No stickers yet")
    }

    /**
     * Clicking a selected tag chip again clears the filter: cat shows a and b, then all four show,
     * then "No tag" shows only d.
     */
    @Test fun tagFilterShowsOneTagThenAllThenUntagged() {
        seedLibrary("a" to listOf("cat"), "b" to listOf("cat"), "c" to listOf("dog"), "d" to emptyList())
        app.launch()
        rule.waitForStickers(4)
        chip("cat").performClick()
        rule.waitForStickers(2)
        chip("cat").performClick()
        rule.waitForStickers(4)
        chip("No tag").performClick()
        rule.waitForStickers(1)
    }

    @Test fun tagsAreRenamedMovedAndDeleted() {
        seedLibrary("a" to listOf("cat"), "b" to listOf("dog", "cat"), "c" to listOf("owl"))
        app.launch()
        rule.waitForStickers(3)
        manage("cat", "Rename…")
        // A blank name of two spaces must be refused: the dialog confirms, yet the cat chip
        // survives unchanged.
        rule.onNode(hasSetTextAction()).performTextReplacement("  ")
        rule.onNodeWithText("Rename").performClick()
        rule.waitForIdle()
        chip("cat").assertExists()

        manage("cat", "Rename…")
        rule.onNode(hasSetTextAction()).performTextReplacement("pet")
        rule.onNodeWithText("Rename").performClick()
        // The renamed tag keeps cat's first position, so cat, dog, owl becomes pet, dog, owl.
        rule.waitUntil(WAIT_MS) { tagsOnDisk() == listOf("pet", "dog", "owl") }
        // Within a sticker the renamed tag also keeps its slot: b's dog, cat becomes dog, pet.
        assertEquals(listOf("dog", "pet"), StickerStore.items.value.first { it.id == "b" }.tags)

        manage("owl", "Move to start")
        // Move to start turns pet, dog, owl into owl, pet, dog.
        rule.waitUntil(WAIT_MS) { tagsOnDisk() == listOf("owl", "pet", "dog") }

        manage("dog", "Delete")
        rule.waitUntil(WAIT_MS) { tagsOnDisk() == listOf("owl", "pet") }
        // Deleting a tag removes its chip and strips it from every sticker entry in index.json,
        // not only from the tag order.
        rule.waitUntil(WAIT_MS) { rule.onAllNodes(hasText("dog") and isSelectable()).fetchSemanticsNodes().isEmpty() }
        assertFalse(File(stickerDir, "index.json").readText().contains("dog"))
    }

    /**
     * The touch is held past the long-press timeout, plus 200 ms of slack, to start a drag. It is
     * then moved in 20 equal steps so the drag sees intermediate positions before release over the
     * third cell.
     */
    private fun dragFirstStickerOntoThird() {
        val cells = rule.onAllNodesWithContentDescription("Sticker")
        val from = cells[0].fetchSemanticsNode().boundsInRoot.center
        val to = cells[2].fetchSemanticsNode().boundsInRoot.center
        cells[0].performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 200)
            repeat(20) { moveBy(Offset((to.x - from.x) / 20, (to.y - from.y) / 20)) }
            up()
        }
        rule.waitForIdle()
    }

    @Test fun dragReordersInTheAllViewOnly() {
        seedLibrary("a" to listOf("cat"), "b" to listOf("cat"), "c" to listOf("cat"))
        app.launch()
        rule.waitForStickers(3)
        chip("cat").performClick()
        rule.waitForStickers(3)
        // Under a tag filter the drag must not reorder anything, so the store order stays a, b, c.
        dragFirstStickerOntoThird()
        assertEquals(listOf("a", "b", "c"), StickerStore.items.value.map { it.id })

        chip("All").performClick()
        dragFirstStickerOntoThird()
        // Polls until index.json holds a different order; null, as during a write, does not count.
        rule.waitUntil(WAIT_MS) { idsOnDisk().let { it != null && it != listOf("a", "b", "c") } }
        // The in-memory order and the file must agree, and the reorder must keep all three ids
        // with none lost or duplicated.
        assertEquals(StickerStore.items.value.map { it.id }, idsOnDisk())
        assertEquals(setOf("a", "b", "c"), idsOnDisk()!!.toSet())
    }

    @Test fun storeRules() = runBlocking {
        seedLibrary("a" to listOf("x"), "b" to listOf("y"), "c" to listOf("z"))
        // Overwrites the seeded index with one legacy single-tag entry, one entry whose PNG was
        // never seeded, and one with no id.
        File(stickerDir, "index.json").writeText(
            """[{"id":"a","tags":["x"]},{"id":"b","tag":"y"},{"id":"c","tags":["z"]},{"id":"lost","tags":["q"]},{"tags":["w"]}]""",
        )
        StickerStore.ensureLoaded(context)
        // The older single "tag" field is read; an entry whose PNG is missing, or with no id, is dropped alone.
        assertEquals(listOf("a", "b", "c"), StickerStore.items.value.map { it.id })
        assertEquals(listOf("y"), StickerStore.items.value[1].tags)
        // The tag order is rebuilt from the surviving entries in sticker order.
        assertEquals(listOf("x", "y", "z"), StickerStore.tagOrder.value)

        // Moving the first tag left and the last tag to the end are no-ops at the bounds.
        StickerStore.moveTag(context, "x", TagMove.Left)
        StickerStore.moveTag(context, "z", TagMove.End)
        assertEquals(listOf("x", "y", "z"), StickerStore.tagOrder.value)
        // Moving x right gives y, x, z, and then moving z to the start gives z, y, x.
        StickerStore.moveTag(context, "x", TagMove.Right)
        StickerStore.moveTag(context, "z", TagMove.Start)
        assertEquals(listOf("z", "y", "x"), StickerStore.tagOrder.value)

        // Renaming onto an existing name merges the two tags.
        StickerStore.toggleTag(context, "a", "y")
        // Sticker a now carries x and y. Renaming x to y collapses them into one y, and x leaves
        // the order, so z, y, x becomes z, y.
        StickerStore.renameTag(context, "x", "y")
        assertEquals(listOf("y"), StickerStore.items.value[0].tags)
        assertEquals(listOf("z", "y"), StickerStore.tagOrder.value)
    }
}
