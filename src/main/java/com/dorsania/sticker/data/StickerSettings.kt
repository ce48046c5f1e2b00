package com.dorsania.sticker.data

/**
 * 贴纸的处理参数。
 */
data class StickerSettings(
    val borderPercent: Float = 0f,
    val shadowStrength: Float = 0f,
    val contrast: Float = 0f,
    val lightness: Float = 0f,
    val saturation: Float = 0f,
    val sharpness: Float = 0f,
    val cropPercent: Float = 0f,
)
