package com.dorsania.sticker.ui.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorsania.sticker.data.SettingsRepository
import com.dorsania.sticker.data.StickerSettings
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.decoratePreview
import com.dorsania.sticker.segmentation.ModelStatus
import com.dorsania.sticker.segmentation.SubjectSegmenter
import com.dorsania.sticker.segmentation.installSubjectModel
import com.dorsania.sticker.segmentation.isSubjectModelAvailable
import com.dorsania.sticker.segmentation.pickSubject
import com.dorsania.sticker.ui.components.DecorationControls
import com.dorsania.sticker.ui.components.PreviewBusyIndicator
import com.dorsania.sticker.ui.components.themedCheckerboard
import com.google.mlkit.vision.segmentation.subject.Subject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lifts a subject out of the photo at [initialUri]: segments it, lets the user tap the subject,
 * previews it decorated from the default style and saves the raw cut-out as a new sticker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorScreen(initialUri: Uri, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var photo by remember(initialUri) { mutableStateOf<Bitmap?>(null) }
    var subjects by remember(initialUri) { mutableStateOf<List<Subject>>(emptyList()) }
    var picked by remember(initialUri) { mutableStateOf<Subject?>(null) }
    var status by remember(initialUri) { mutableStateOf<String?>("Loading photo…") }
    var settings by remember(initialUri) { mutableStateOf<StickerSettings?>(null) }
    var preview by remember(initialUri) { mutableStateOf<ImageBitmap?>(null) }
    var previewBusy by remember(initialUri) { mutableStateOf(false) }
    var saving by remember(initialUri) { mutableStateOf(false) }

    BackHandler(onBack = onBack)

    LaunchedEffect(initialUri) {
        settings = SettingsRepository.settings(context).first()
        val bitmap = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(initialUri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
        if (bitmap == null) {
            status = "Couldn't open this photo."
            return@LaunchedEffect
        }
        photo = bitmap
        if (!isSubjectModelAvailable(context)) {
            // Segmentation starts only once the model install has completed.
            val last = try {
                installSubjectModel(context).onEach { status = modelStatusText(it) }.lastOrNull()
            } catch (e: Exception) {
                status = "Subject model install failed: ${e.message}"
                return@LaunchedEffect
            }
            if (last != ModelStatus.Completed) {
                if (last == null) status = "The subject model isn't installed."
                return@LaunchedEffect
            }
        }
        status = "Finding subjects…"
        try {
            val found = withContext(Dispatchers.Default) { SubjectSegmenter.segment(bitmap) }
            subjects = found
            picked = found.firstOrNull()
            status = if (found.isEmpty()) "No subject found in this photo." else null
        } catch (e: Exception) {
            status = if (SubjectSegmenter.isModelDownloading(e)) {
                "The subject model is still downloading. Try again in a moment."
            } else {
                "Segmentation failed: ${e.message}"
            }
        }
    }

    LaunchedEffect(picked, settings) {
        val cutout = picked?.bitmap ?: return@LaunchedEffect
        val style = settings ?: return@LaunchedEffect
        previewBusy = true
        preview = withContext(Dispatchers.Default) { decoratePreview(cutout, style).asImageBitmap() }
        previewBusy = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New sticker") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    val cutout = picked?.bitmap
                    val style = settings
                    TextButton(
                        onClick = {
                            if (cutout != null && style != null) {
                                saving = true
                                scope.launch {
                                    StickerStore.add(context, cutout, style)
                                    onBack()
                                }
                            }
                        },
                        enabled = cutout != null && style != null && !saving,
                    ) { Text("Save") }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            photo?.let { bitmap ->
                Image(
                    bitmap = remember(bitmap) { bitmap.asImageBitmap() },
                    contentDescription = "Photo",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .pointerInput(bitmap, subjects) {
                            detectTapGestures { tap ->
                                // The photo is fitted and centred: map the tap to its pixels.
                                val fit = minOf(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
                                val x = (tap.x - (size.width - bitmap.width * fit) / 2) / fit
                                val y = (tap.y - (size.height - bitmap.height * fit) / 2) / fit
                                pickSubject(subjects, x.toInt(), y.toInt())?.let { picked = it }
                            }
                        },
                )
            }
            status?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(MaterialTheme.shapes.medium)
                    .themedCheckerboard(),
                contentAlignment = Alignment.Center,
            ) {
                preview?.let {
                    Image(
                        bitmap = it,
                        contentDescription = "Sticker preview",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().padding(12.dp),
                    )
                }
                PreviewBusyIndicator(visible = previewBusy, modifier = Modifier.align(Alignment.TopStart))
            }
            settings?.let { DecorationControls(settings = it, onChange = { changed -> settings = changed }) }
        }
    }
}

private fun modelStatusText(status: ModelStatus): String = when (status) {
    is ModelStatus.Downloading -> "Downloading the subject model… ${status.bytesDownloaded} of ${status.totalBytes} bytes"
    ModelStatus.Installing -> "Installing the subject model…"
    ModelStatus.Completed -> "Subject model installed."
    is ModelStatus.Failed -> "Subject model install failed (error ${status.errorCode})."
}
