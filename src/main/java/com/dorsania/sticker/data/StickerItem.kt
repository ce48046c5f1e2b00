package com.dorsania.sticker.data

/**
 * 一条贴纸记录。
 */
data class StickerItem(
    val id: String,
    val createdAt: Long,
    val settings: StickerSettings,
    val tags: List<String> = emptyList(),
)
