package com.dorsania.sticker.ui.detail

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.dorsania.sticker.data.StickerItem
import com.dorsania.sticker.data.StickerStore
import com.dorsania.sticker.decoration.DecoratedCache

@Composable
internal fun StickerDetailTitle() {
    Text("Edit sticker")
}

/** The Share label, or a small progress while the sticker is being prepared. */
@Composable
internal fun ShareButtonContent(sharing: MutableState<Boolean>) {
    if (sharing.value) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
    else Text("Share")
}

/** Removes the sticker and its cached decorations, then leaves the screen. */
internal suspend fun deleteSticker(context: Context, stickerId: String, onBack: () -> Unit) {
    StickerStore.delete(context, stickerId)
    DecoratedCache.deleteFor(context, stickerId)
    onBack()
}

/** Hands the decorated PNG to Android's share sheet through the app's FileProvider. */
internal suspend fun prepareSticker(context: Context, item: StickerItem, sharing: MutableState<Boolean>) {
    try {
        val file = DecoratedCache.getFile(context, item)
        if (file == null) {
            Toast.makeText(context, "The sticker image is missing.", Toast.LENGTH_SHORT).show()
            return
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        send.clipData = ClipData.newRawUri(null, uri)
        context.startActivity(Intent.createChooser(send, "Share sticker"))
    } finally {
        sharing.value = false
    }
}
