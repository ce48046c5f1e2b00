/*
 * Shows the settings screen. It waits for the stored sticker settings to load, then shows a form
 * that edits the default decoration style with a live preview, opens the system keyboard settings,
 * and saves or restores a zip backup through the document picker. SettingsScreen collects the
 * settings flow and hands each loaded value to SettingsForm, which keeps a local working copy.
 * Every edit updates that copy and launches a save, and the preview is redrawn from it. Export and
 * import run on the composition's coroutine scope, share one busy flag that disables both buttons,
 * and report through a single status line.
 */
package com.dorsania.sticker.ui.settings

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorsania.sticker.BuildConfig
import com.dorsania.sticker.data.SettingsRepository
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.decorateSticker
import com.dorsania.sticker.ui.components.DecorationControls
import com.dorsania.sticker.ui.components.themedCheckerboard
import com.dorsania.sticker.util.sampleStickerBitmap
import kotlinx.coroutines.launch

/**
 * The flow is collected with a null initial value, so a spinner shows until the first settings
 * arrive. After that, each new emission recomposes the form with the stored value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val loaded by SettingsRepository.settings(context)
        .collectAsState(initial = null)
    // Remembered, so the sample bitmap is built once for this composition and the preview always
    // decorates the same source image rather than a fresh one on each recomposition.
    val previewSource = remember { sampleStickerBitmap(0xFF6750A4.toInt()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
            )
        },
    ) { pad ->
        val current = loaded
        // Copying the delegated state into a local val lets the null check smart-cast it. On null
        // the content returns early, so SettingsForm is only ever called with real settings.
        if (current == null) {
            Box(Modifier.fillMaxSize().padding(pad), Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        SettingsForm(current, context, previewSource, Modifier.padding(pad))
    }
}

/**
 * Owns all editing and backup state. The working copy is keyed on the stored settings, so it
 * resets whenever a different stored value arrives.
 */
@Composable
private fun SettingsForm(
    stored: StickerSettings,
    context: Context,
    previewSource: Bitmap,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Local working copy so sliders drag fluidly; persisted on change.
    var working by remember(stored) { mutableStateOf(stored) }
    // Keyed on working and the source bitmap, so recompositions caused only by backup status or
    // busy changes reuse the last decorated image.
    val preview = remember(working, previewSource) {
        decorateSticker(previewSource, working)
    }

    // Backup: a busy flag while a zip is being written/read, and the last status message.
    var backupBusy by remember { mutableStateOf(false) }
    // Null means no message is shown; each new backup run clears it before the work starts.
    var backupStatus by remember { mutableStateOf<String?>(null) }

    // The picker hands back null when the user cancels, and then nothing changes. Otherwise the
    // chosen stream is written by StickerStore.exportArchive with the current working settings and
    // the build's version name and code. Any exception becomes a "Backup failed" message instead
    // of propagating, including a stream the resolver can't open.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        backupBusy = true
        backupStatus = null
        scope.launch {
            backupStatus = runCatching {
                (context.contentResolver.openOutputStream(uri) ?: error("Couldn't open file")).use { out ->
                    StickerStore.exportArchive(context, out, working, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
                }
                "Backup saved (${StickerStore.items.value.size} stickers)."
            }.getOrElse { "Backup failed: ${it.message}" }
            // Reached after both success and failure, because runCatching absorbs the exception,
            // so the buttons always re-enable.
            backupBusy = false
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        backupBusy = true
        backupStatus = null
        scope.launch {
            backupStatus = runCatching {
                // openInputStream can return null. The elvis error turns that into a thrown
                // exception, which getOrElse reports as "Restore failed".
                val result = context.contentResolver.openInputStream(uri)?.use { input ->
                    StickerStore.importArchive(context, input)
                } ?: error("Couldn't open file")
                // Builds the message from the result counts. For example, imported 5 and skipped 2
                // gives "Restored 5 stickers (2 already present, skipped)." With skipped 0 it
                // gives just "Restored 5 stickers."
                buildString {
                    append("Restored ${result.imported} stickers")
                    if (result.skipped > 0) append(" (${result.skipped} already present, skipped)")
                    append(".")
                }
            }.getOrElse { "Restore failed: ${it.message}" }
            backupBusy = false
        }
    }

    // Sets working first so the controls and preview respond at once, then persists in a
    // separately launched coroutine. Rapid slider moves therefore launch one save per change.
    fun update(new: StickerSettings) {
        working = new
        scope.launch { SettingsRepository.save(context, new) }
    }

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text("Default sticker style", style = MaterialTheme.typography.titleMedium)

        Box(
            modifier = Modifier.fillMaxWidth().height(180.dp).clip(MaterialTheme.shapes.medium)
                .themedCheckerboard(),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = "Style preview",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(16.dp),
            )
        }

        // Edits come back through update, so each change both redraws the preview and is saved.
        DecorationControls(working, onChange = ::update, basicOnly = true)

        Text(
            "Stickers are stored without decoration — these styles are applied live, so you can change them anytime without losing the original cutout.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Text("Keyboard", style = MaterialTheme.typography.titleMedium)
        Text(
            "Insert your stickers into any app. Enable the “little sticker keyboard” in your system keyboard settings, then switch to it from any text field.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The new-task flag lets startActivity succeed even when this context is not an Activity.
        Button(
            onClick = {
                context.startActivity(
                    Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
        ) { Text("Open keyboard settings") }

        Text("Backup", style = MaterialTheme.typography.titleMedium)
        Text(
            "Save your whole collection — the raw cutouts and every setting — to a single .zip file you choose. Restore it on a new install to carry everything over.",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Suggests a file name that carries the version name. The user can still rename it in
            // the picker.
            Button(
                onClick = { exportLauncher.launch("little-sticker-backup-${BuildConfig.VERSION_NAME}.zip") },
                enabled = !backupBusy,
            ) { Text("Save backup…") }
            // Accepts generic binary as well as zip, so a backup file labelled with either type
            // can be picked.
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("application/zip", "application/octet-stream")) },
                enabled = !backupBusy,
            ) { Text("Restore backup…") }
            // Shown only while an export or import coroutine is running, next to the disabled
            // buttons.
            if (backupBusy) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
        }
        backupStatus?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Version name and code come from BuildConfig, the same values written into exported
        // archives.
        Text(
            "little sticker v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            textAlign = TextAlign.Center,
        )
    }
}
