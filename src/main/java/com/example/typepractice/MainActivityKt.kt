package com.example.typepractice

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// The two colour schemes used by the app, one light and one dark. Slots not set here keep the
// Material defaults.
private val TypeLight: ColorScheme = lightColorScheme(
    primary = Color(0xFF0B4F8A),
    onPrimary = Color.White,
    background = Color(0x00000000), // transparent
    onBackground = Color(0xFF1F2A33),
    surface = Color(0xFFFFFBF5),
    onSurface = Color(0xFF1F2A33),
    surfaceVariant = Color(0xFFE8EEF4),
    onSurfaceVariant = Color(0xFF111111),
    outline = Color(0xFF8A9AA8),
)

/**
 * Unlike the light scheme, surface and surfaceVariant are slightly translucent: alpha 0xF2 is
 * 242/255, about 95% opaque, and 0xE6 is 230/255, about 90%, so whatever draws behind shows
 * through faintly.
 */
private val SpaceScheme: ColorScheme = darkColorScheme(
    primary = Color(0xFF7FB2FF),
    onPrimary = Color(0xFF001A38),
    background = Color(0x00000000), // transparent
    onBackground = Color(0xFFF1F5FF),
    surface = Color(0xF20E1424),
    onSurface = Color(0xFFF1F5FF),
    surfaceVariant = Color(0xE616203A),
    onSurfaceVariant = Color(0xFFE3EAFA),
    outline = Color(0xFF6F87B4),
)
