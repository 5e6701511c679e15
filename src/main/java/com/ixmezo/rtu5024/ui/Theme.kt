/*
 * Builds the app's Material 3 theme from fixed light and dark color schemes, custom corner shapes
 * and a headline and title type scale. TorTheme picks the scheme from the system dark-mode setting
 * and wraps content in MaterialTheme, so screens read these values through MaterialTheme. The
 * brand colors are public top-level values, while the schemes, shapes and typography stay private
 * to this file.
 */
package com.ixmezo.rtu5024.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand palette: deep navy with a sky accent.
val BrandNavy = Color(0xFF081226)
/**
 * Public so other files can use them directly; neither color scheme below refers to them.
 */
val BrandNavyEnd = Color(0xFF1E3A6E)
val BrandSky = Color(0xFF38BDF8)
val BrandAccent = Color(0xFF22D3EE)
val BrandMuted = Color(0xFFCBD5E1)

/**
 * Only these roles are overridden; every other role keeps the lightColorScheme default. All three
 * surface container roles share one value, so containers at those levels match.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDBEAFE),
    onPrimaryContainer = Color(0xFF142A52),
    secondary = Color(0xFF036985),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE0F2FE),
    onSecondaryContainer = Color(0xFF0C4A6E),
    tertiary = Color(0xFF0369A1),
    tertiaryContainer = Color(0xFFE0F2FE),
    background = Color(0xFFEEF2F8),
    surface = Color(0xFFEEF2F8),
    onSurface = Color(0xFF0F172A),
    surfaceVariant = Color(0xFFE2E8F0),
    onSurfaceVariant = Color(0xFF475569),
    outline = Color(0xFF64748B),
    outlineVariant = Color(0xFFCBD5E1),
    surfaceContainer = Color.White,
    surfaceContainerHighest = Color.White,
    surfaceContainerLow = Color.White,
)

/**
 * No tertiary roles are set here, so they keep the darkColorScheme defaults, unlike the light
 * scheme. The three surface container roles get separate values.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7DD3FC),
    onPrimary = Color(0xFF082F49),
    primaryContainer = Color(0xFF1E3A6E),
    onPrimaryContainer = Color(0xFFDBEAFE),
    secondary = Color(0xFF38BDF8),
    onSecondary = Color(0xFF082F49),
    secondaryContainer = Color(0xFF164E63),
    onSecondaryContainer = Color(0xFFCFFAFE),
    background = Color(0xFF080F1E),
    surface = Color(0xFF080F1E),
    onSurface = Color(0xFFE2E8F0),
    surfaceVariant = Color(0xFF263952),
    onSurfaceVariant = Color(0xFFB7C7DB),
    outline = Color(0xFF8DA4BF),
    outlineVariant = Color(0xFF354A65),
    surfaceContainer = Color(0xFF142238),
    surfaceContainerHighest = Color(0xFF192B45),
    surfaceContainerLow = Color(0xFF111D30),
)

/**
 * Only small, medium and large are set; extraSmall and extraLarge keep the Material defaults.
 */
private val TorShapes = Shapes(
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
)

// Headline and title type scale.
private val TorTypography = Typography(
    headlineLarge = TextStyle(fontSize = 38.sp, fontWeight = FontWeight.SemiBold, lineHeight = 44.sp),
    headlineSmall = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
    titleLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 30.sp),
    titleMedium = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
)

/**
 * isSystemInDarkTheme is read during composition, so a change of system mode recomposes content
 * with the other scheme; shapes and typography are the same in both modes.
 */
@Composable
fun TorTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, shapes = TorShapes, typography = TorTypography, content = content)
}
