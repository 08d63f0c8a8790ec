package com.obbero.chat.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 앱 색: 밝은 배경, 또렷한 파랑.
private val Blue = Color(0xFF2B63D9)

val Gold = Color(0xFFB8860B)
val MutedText = Color(0xFF6B7280)
val Destructive = Color(0xFFD32F2F)

private val Colors = lightColorScheme(
    primary = Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE6FB),
    onPrimaryContainer = Color(0xFF0B2A66),
    background = Color.White,
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    onSurfaceVariant = MutedText,
    error = Destructive,
)

/** Own bubbles and the avatar behind a white initial, so it stays dark enough to read on. */
@Composable
fun mineBubbleColor(): Color = MaterialTheme.colorScheme.primary

@Composable
fun officialColor(): Color = Gold

@Composable
fun DnxTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, content = content)
}
