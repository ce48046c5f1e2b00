package com.dorsania.sticker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.dorsania.sticker.ui.LittleStickerApp
import com.dorsania.sticker.ui.theme.LittleStickerTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An image shared into the app opens the editor on it.
        val seedUri = intent?.takeIf { it.action == Intent.ACTION_SEND && it.type?.startsWith("image/") == true }
            ?.let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java) }
        setContent { LittleStickerTheme { LittleStickerApp(seedUri) } }
    }
}
