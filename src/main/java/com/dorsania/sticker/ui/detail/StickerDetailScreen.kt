/*
 * Shows one sticker from StickerStore and lets the user edit, reset, delete or share it. The
 * screen keeps its own working copy of the settings and an edited flag, and passes both to
 * StickerDetailContent and applySettings. Any edit therefore flows through applySettings, which
 * opens the recompute gate, swaps the settings and saves them in the background. The preview is
 * drawn from whichever bitmap was set last, either the cached one from entry or the latest
 * recompute.
 */
package com.dorsania.sticker.ui.detail

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import android.content.Context
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.DecoratedCache
import com.dorsania.sticker.decoration.decoratePreview
import com.dorsania.sticker.ui.components.HoldToConfirmButton
import com.dorsania.sticker.ui.components.PreviewBusyIndicator
import com.dorsania.sticker.ui.components.ZoomablePreview
import com.dorsania.sticker.ui.components.themedCheckerboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-sticker edit screen.
 *
 * The preview (top portion, ~58%) shows the sticker itself plus a compute-in-progress
 * indicator. The details panel sits below it, followed by the Reset / Delete / Share row.
 * A settings change waits 60 ms and then recomputes the preview in the background; a newer
 * change restarts that wait. On entry the already-decorated cached bitmap is reused, so no
 * re-decoration happens until an edit is made.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerDetailScreen(stickerId: String, onBack: () -> Unit) {
    // The context is used for store loads, the decorated cache, persistence and the share toast.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val items by StickerStore.items.collectAsState()
    // item is null when no sticker with this id is in the list, for example after a delete. In
    // that case Share is disabled and the working settings fall back to defaults.
    val item = items.firstOrNull { it.id == stickerId }
    val tagOrder = StickerStore.tagOrder.collectAsState()

    // Because this is keyed on stickerId, the working settings are seeded only once per sticker.
    // Later store emissions of item.settings never overwrite them, and if item was null on first
    // composition the defaults stay.
    val settings = remember(stickerId) {
        mutableStateOf(item?.settings ?: StickerSettings())
    }
    val sharing = remember(stickerId) { mutableStateOf(false) }
    // Only an edit made during this visit triggers a recompute from the raw bitmap; on entry
    // the cached decorated bitmap is shown as-is.
    val edited = remember(stickerId) { mutableStateOf(false) }
    // Raw source bitmap, loaded on the first recompute.
    val rawBitmap = remember(stickerId) { mutableStateOf<Bitmap?>(null) }
    val previewBitmap = remember(stickerId) { mutableStateOf<ImageBitmap?>(null) }
    // This starts true so the indicator shows until the entry effect has run.
    val previewBusy = remember(stickerId) { mutableStateOf(true) }

    // On entry: show the cached decorated version rather than waiting on a compute.
    LaunchedEffect(stickerId) {
        // This reads the flow's current value directly, since the effect runs once per stickerId
        // and does not need the collected snapshot.
        val seed = StickerStore.items.value.firstOrNull { it.id == stickerId }
        if (seed != null) {
            // If the cache has no bitmap, the preview stays null and the box shows only the
            // checkerboard.
            previewBitmap.value = DecoratedCache.get(context, seed)?.asImageBitmap()
        }
        // The busy flag is cleared even when no sticker was found.
        previewBusy.value = false
    }

    // Recompute the preview from the raw bitmap whenever the settings change after an edit.
    LaunchedEffect(settings.value) {
        // On entry edited is false, so the first run of this effect does nothing and the cached
        // bitmap stays.
        if (!edited.value) return@LaunchedEffect
        previewBusy.value = true
        delay(60)
        // The raw bitmap is loaded once and kept. If the load returns null, nothing is stored, so
        // the next change tries again.
        val raw = rawBitmap.value
            ?: StickerStore.loadRaw(context, stickerId)?.also { rawBitmap.value = it }
        // With no raw bitmap, the previous preview stays on screen.
        if (raw != null) {
            // Decoration runs off the main thread. If a newer change cancels this effect, the
            // result is dropped when withContext returns, and the busy flag is left for the new
            // run to manage.
            previewBitmap.value = withContext(Dispatchers.Default) {
                decoratePreview(raw, settings.value).asImageBitmap()
            }
        }
        previewBusy.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { StickerDetailTitle() },
                navigationIcon = { BackButton(onBack) },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The 0.58 and 0.42 weights split the height left over after the fixed-height button
            // row.
            Box(
                modifier = Modifier.fillMaxWidth().weight(0.58f).clipToBounds()
                    .themedCheckerboard(),
                contentAlignment = Alignment.Center,
            ) {
                previewBitmap.value?.let { image ->
                    ZoomablePreview(
                        bitmap = image,
                        contentDescription = "Sticker",
                        modifier = Modifier.fillMaxSize(),
                        resetKey = stickerId,
                    )
                }
                // The indicator is declared after the image, so the Box draws it on top.
                PreviewBusyIndicator(visible = previewBusy.value, modifier = Modifier.align(Alignment.TopStart))
            }
            Surface(Modifier.fillMaxWidth().weight(0.42f), tonalElevation = 2.dp) {
                // The same MutableState objects are passed down, so edits made in the panel
                // restart the preview effect above.
                StickerDetailContent(item, scope, context, stickerId, edited, settings, tagOrder)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reset goes through applySettings, so it also opens the recompute gate and saves
                // the defaults.
                HoldToConfirmButton(
                    label = "Reset",
                    onConfirmed = {
                        applySettings(scope, context, stickerId, edited, settings, StickerSettings())
                    },
                )
                HoldToConfirmButton(
                    label = "Delete",
                    onConfirmed = { scope.launch { deleteSticker(context, stickerId, onBack) } },
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ringColor = MaterialTheme.colorScheme.error.copy(alpha = 0.4f),
                )
                Button(
                    onClick = {
                        if (item != null) {
                            // sharing is set before the launch so the button disables right away
                            // and a second tap cannot start another share.
                            sharing.value = true
                            Toast.makeText(context, "Preparing sticker…", Toast.LENGTH_SHORT).show()
                            scope.launch { prepareSticker(context, item, sharing) }
                        }
                    },
                    enabled = item != null && !sharing.value,
                ) { ShareButtonContent(sharing) }
            }
        }
    }
}

/** Marks the screen as edited, updates the working settings and persists them. */
internal fun applySettings(
    scope: CoroutineScope,
    context: Context,
    stickerId: String,
    edited: MutableState<Boolean>,
    settings: MutableState<StickerSettings>,
    updated: StickerSettings,
) {
    // edited must already be true when the effect keyed on the new settings runs. Otherwise it
    // would return early and the preview would not update.
    edited.value = true
    settings.value = updated
    // Saving is launched asynchronously, so the preview reacts at once. Store emissions that
    // follow do not replace the working settings.
    scope.launch { StickerStore.updateSettings(context, stickerId, updated) }
}
