/*
 * Checks the settings screen. The default sticker style is stored in SettingsRepository and reused
 * by new stickers, and the keyboard link opens the system input method settings. Backups are
 * written to and read from zip files. The backup tests answer the document pickers with file URIs,
 * then inspect the zip's entries or call StickerStore.importArchive directly to see which entries
 * are imported, skipped or merged.
 */
package com.dorsania.sticker

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dorsania.sticker.data.SettingsRepository
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val app = App()

    private fun openSettings(): ActivityScenario<MainActivity> = app.launch().also {
        rule.onNodeWithContentDescription("Settings").performClick()
        rule.waitForText("Default sticker style")
    }

    /**
     * Settings content may lie below the fold, so the node is scrolled into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Reads the stored defaults as the first emission of the settings flow.
     */
    private fun defaults() = runBlocking { SettingsRepository.settings(context).first() }

    @Test fun defaultStyleIsSavedAndUsedForNewStickers() {
        seedLibrary()
        val scenario = openSettings()
        // The first slider is the border, and its label shows one decimal, so 6 reads as "6.0%".
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.waitForText("6.0%")
        // The change is persisted at once, without leaving the screen.
        assertEquals(StickerSettings(borderPercent = 6f), defaults())
        scenario.back()
        rule.waitForText("Archive")
        rule.onNodeWithContentDescription("Settings").performClick()
        // Reopening settings shows the stored 6.0%.
        rule.waitForText("6.0%")
        scenario.back()

        val shape = photo(60, 40, intArrayOf(10, 10, 40, 30, android.graphics.Color.RED)).writeTo(File(context.cacheDir, "s.png"))
        rule.onNodeWithText("＋").performClick()
        // The new sticker's editor starts from the saved 6% border.
        scenario.answer(Intent().setData(Uri.fromFile(shape)))
        rule.waitForText("New sticker")
        rule.waitForText("6.0%")
    }

    @Test fun keyboardSettingsOpenAndroidsInputMethodSettings() {
        seedLibrary()
        openSettings()
        click("Open keyboard settings")
        // The recorded intent's action must be the platform's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(context as Application).nextStartedActivity.action)
    }

    @Test fun backupIsSavedAndRestored() {
        seedLibrary("a" to listOf("cat"), "b" to emptyList())
        // These stored defaults are expected in the backup's settings.json.
        SettingsRepository.save(context, StickerSettings(borderPercent = 2f, shadowStrength = 0.4f))
        val scenario = openSettings()
        val zip = File(context.cacheDir, "backup.zip")
        click("Save backup…")
        // Answers the save-document picker with a file URI as the destination.
        scenario.answer(Intent().setData(Uri.fromFile(zip)))
        rule.waitForText("Backup saved (2 stickers).")
        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }.toSet()
            // The expected entries are exactly four JSON files plus one PNG per sticker under
            // images/.
            assertEquals(setOf("manifest.json", "index.json", "tags.json", "settings.json", "images/a.png", "images/b.png"), names)
            assertEquals("""["cat"]""", z.getInputStream(z.getEntry("tags.json")).reader().readText())
            // Settings use the short keys borderPct and shadow, and the whole-number border is
            // written as 2, not 2.0.
            assertEquals("""{"borderPct":2,"shadow":0.4}""", z.getInputStream(z.getEntry("settings.json")).reader().readText())
            assertEquals(File(stickerDir, "a.png").readBytes().toList(), z.getInputStream(z.getEntry("images/a.png")).readBytes().toList())
        }

        // Empties the library and moves the default border to 6, so both the restore and its
        // adopted 2% are visible.
        runBlocking { listOf("a", "b").forEach { StickerStore.delete(context, it) } }
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        click("Restore backup…")
        scenario.answer(Intent().setData(Uri.fromFile(zip)))
        rule.waitForText("Restored 2 stickers.")
        // The backup's defaults are adopted, and the open screen shows them.
        rule.waitForText("2.0%")
        // Restored stickers keep their backup order.
        assertEquals(listOf("a", "b"), StickerStore.items.value.map { it.id })
        click("Restore backup…")
        scenario.answer(Intent().setData(Uri.fromFile(zip)))
        // Restoring again finds both ids present and skips them.
        rule.waitForText("Restored 0 stickers (2 already present, skipped).")

        click("Restore backup…")
        // A PNG is not a zip, so the restore reports a failure message.
        scenario.answer(Intent().setData(Uri.fromFile(File(stickerDir, "a.png"))))
        rule.waitUntil(WAIT_MS) { rule.onAllNodesWithText("Restore failed: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun importRules() = runBlocking {
        seedLibrary("a" to listOf("cat"))
        StickerStore.ensureLoaded(context)
        val png = File(stickerDir, "a.png").readBytes()
        val archive = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                fun entry(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
                // Entry new is valid, nopng has no image, ../escape has an id containing a path
                // segment, and a already exists: one is imported and three are skipped.
                entry("index.json", """[{"id":"new","tags":["dog"]},{"id":"nopng"},{"id":"../escape"},{"id":"a"}]""".toByteArray())
                entry("tags.json", """["owl","dog","cat"]""".toByteArray())
                entry("settings.json", """{"borderPct":3,"shadow":0.5}""".toByteArray())
                listOf("new", "../escape", "a").forEach { entry("images/$it.png", png) }
            }
        }.toByteArray()
        val result = StickerStore.importArchive(context, ByteArrayInputStream(archive))
        assertEquals(StickerStore.ImportResult(imported = 1, skipped = 3), result)
        // Imported stickers are appended after the existing ones.
        assertEquals(listOf("a", "new"), StickerStore.items.value.map { it.id })
        // The archive's order is merged; tags that no sticker carries are dropped.
        assertEquals(listOf("cat", "dog"), StickerStore.tagOrder.value)
        // The merged order is also written to tags.json.
        assertEquals("""["cat","dog"]""", JSONArray(File(stickerDir, "tags.json").readText()).toString())
        // The archive's defaults replace the stored ones.
        assertEquals(StickerSettings(borderPercent = 3f, shadowStrength = 0.5f), defaults())
    }
}
