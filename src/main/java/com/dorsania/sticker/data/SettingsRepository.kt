package com.dorsania.sticker.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** The default style for new stickers (border and shadow), kept in the app's preferences. */
object SettingsRepository {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun read(prefs: SharedPreferences) = StickerSettings(
        borderPercent = prefs.getFloat("borderPct", 0f),
        shadowStrength = prefs.getFloat("shadow", 0f),
    )

    /** The stored defaults, then each saved change. */
    fun settings(context: Context): Flow<StickerSettings> = callbackFlow {
        val prefs = prefs(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ -> trySend(read(p)) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(read(prefs))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    /** Applied in memory at once, in call order; written to disk in the background. */
    fun save(context: Context, settings: StickerSettings) {
        prefs(context).edit()
            .putFloat("borderPct", settings.borderPercent)
            .putFloat("shadow", settings.shadowStrength)
            .apply()
    }
}
