/*
 * Picks which screen to show from a few saved flags and ids, with a fixed precedence: editor, then
 * sticker detail, then photo picker, then settings, and otherwise the archive. Each screen gets
 * callbacks that only set or clear these flags, so screens never navigate on their own. A single
 * back handler closes detail, picker or settings in the same order. Scroll, filter and selection
 * state live here so they outlive the screens that use them. Loading the store and sweeping
 * orphaned decoration files happens once, on first composition.
 */
package com.dorsania.sticker.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.DecoratedCache
import com.dorsania.sticker.ui.archive.ArchiveScreen
import com.dorsania.sticker.ui.detail.StickerDetailScreen
import com.dorsania.sticker.ui.editor.EditorScreen
import com.dorsania.sticker.ui.picker.PhotoPickerScreen
import com.dorsania.sticker.ui.settings.SettingsScreen

@Composable
fun LittleStickerApp(seedUri: Uri? = null) {
    val context = LocalContext.current
    // A non-null URI opens the editor over every other screen; it can come from the system picker
    // or from PhotoPickerScreen.
    var editingUri by rememberSaveable { mutableStateOf(seedUri) }
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showPhotoPicker by rememberSaveable { mutableStateOf(false) }
    var selectedStickerId by rememberSaveable { mutableStateOf<String?>(null) }
    // Archive 的 grid state 上浮到顶层：进 StickerDetailScreen 时 ArchiveScreen 整个出组合树，
    // 留在里面的话从详情页返回后滚动位置会丢。
    val pickerGridState = rememberLazyGridState()
    val archiveGridState = rememberLazyGridState()
    // 标签筛选状态放在顶层，由 ArchiveScreen 读写。
    var selectedTag by rememberSaveable { mutableStateOf<String?>(null) }
    // ArchiveScreen's onFilter always sets this together with selectedTag, so the two are updated
    // as a pair.
    var untagged by rememberSaveable { mutableStateOf(false) }
    // 多选列表放在顶层：ArchiveScreen / SettingsScreen 等不消费它，仅 PhotoPickerScreen 读写。
    var pickerSelection by remember { mutableStateOf<List<Uri>>(emptyList()) }

    // 首次组合时灌满 StickerStore + 清理孤儿装饰文件。放在顶层，避免 ArchiveScreen
    // 从 DetailScreen 返回时再执行一遍。
    LaunchedEffect(Unit) {
        StickerStore.ensureLoaded(context)
        // The id set is built only after ensureLoaded returns, so it reflects the stickers that
        // call loaded.
        val validIds = StickerStore.items.value.map { it.id }.toSet()
        DecoratedCache.sweepOrphans(context, validIds)
    }

    // The system picker returns null when the user cancels, and in that case the current screen is
    // kept.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) editingUri = uri }

    // 系统键 Back：子页返回 → 先退子页，而不是直接 finish()。
    // 单一 BackHandler 挂在顶层，按当前 UI 状态决定行为。
    BackHandler(enabled = showSettings || selectedStickerId != null || showPhotoPicker) {
        // These checks follow the same order as the screen choice below, so back closes whichever
        // of these screens is visible.
        when {
            selectedStickerId != null -> selectedStickerId = null
            showPhotoPicker -> showPhotoPicker = false
            else -> showSettings = false
        }
    }

    // These are copied into locals so the non-null checks in the when smart-cast, which delegated
    // state properties do not allow.
    val currentUri = editingUri
    val currentSticker = selectedStickerId
    when {
        currentUri != null -> EditorScreen(
            initialUri = currentUri,
            onBack = { editingUri = null },
        )
        currentSticker != null -> StickerDetailScreen(
            stickerId = currentSticker,
            onBack = { selectedStickerId = null },
        )
        // onPick leaves showPhotoPicker true, so closing the editor returns here with the grid
        // position and selection still held.
        showPhotoPicker -> PhotoPickerScreen(
            onCancel = { showPhotoPicker = false },
            onPick = { editingUri = it },
            gridState = pickerGridState,
            selection = pickerSelection,
            onSelectionChange = { pickerSelection = it },
        )
        showSettings -> SettingsScreen(
            onBack = { showSettings = false },
        )
        else -> ArchiveScreen(
            gridState = archiveGridState,
            selectedTag = selectedTag,
            untagged = untagged,
            onFilter = { tag, onlyUntagged -> selectedTag = tag; untagged = onlyUntagged },
            onNewSticker = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onBrowsePhotos = { showPhotoPicker = true },
            onOpenSettings = { showSettings = true },
            onOpenSticker = { selectedStickerId = it },
        )
    }
}
