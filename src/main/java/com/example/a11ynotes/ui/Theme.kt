/*
 * Builds the Material 3 color scheme from Skin's current colors and wraps the given content in it.
 * Skin is reloaded on every composition, and then isLight decides whether a light or dark scheme
 * is used. Both branches map the same Skin fields to the same roles and differ only in onPrimary,
 * error and onError. The background is Color(0), which is fully transparent as an ARGB int.
 */
package com.example.a11ynotes.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

@Composable
fun A11yNotesTheme(content: @Composable () -> Unit) {
    // LocalContext is only readable during composition, so this theme must run inside a Compose
    // hierarchy.
    val ctx = LocalContext.current
    // 确保 Skin 已就绪；加载失败时沿用当前值
    runCatching { com.elvaria.universe.Skin.load(ctx) }
    // 浅色皮肤取浅色骨架，否则取深色骨架
    val scheme = if (com.elvaria.universe.Skin.isLight()) lightColorScheme(
        primary = Color(com.elvaria.universe.Skin.ACCENT),
        onPrimary = Color.White,
        primaryContainer = Color(com.elvaria.universe.Skin.CARD_PRESS),
        onPrimaryContainer = Color(com.elvaria.universe.Skin.TEXT),
        background = Color(0),
        onBackground = Color(com.elvaria.universe.Skin.TEXT),
        surface = Color(com.elvaria.universe.Skin.CARD),
        onSurface = Color(com.elvaria.universe.Skin.TEXT),
        surfaceVariant = Color(com.elvaria.universe.Skin.CARD_PRESS),
        onSurfaceVariant = Color(com.elvaria.universe.Skin.SUB),
        error = Color(0xFFB3261E),
        onError = Color.White,
        outline = Color(com.elvaria.universe.Skin.SUB),
    ) else darkColorScheme(
        primary = Color(com.elvaria.universe.Skin.ACCENT),
        onPrimary = Color(0xFF001A38),
        primaryContainer = Color(com.elvaria.universe.Skin.CARD_PRESS),
        onPrimaryContainer = Color(com.elvaria.universe.Skin.TEXT),
        background = Color(0),
        onBackground = Color(com.elvaria.universe.Skin.TEXT),
        surface = Color(com.elvaria.universe.Skin.CARD),
        onSurface = Color(com.elvaria.universe.Skin.TEXT),
        surfaceVariant = Color(com.elvaria.universe.Skin.CARD_PRESS),
        onSurfaceVariant = Color(com.elvaria.universe.Skin.SUB),
        error = Color(0xFFFFB4AB),
        onError = Color(0xFF3B0907),
        outline = Color(com.elvaria.universe.Skin.SUB),
    )
    // Only colorScheme is passed, so typography and shapes keep the MaterialTheme defaults for all
    // descendants.
    MaterialTheme(colorScheme = scheme, content = content)
}
