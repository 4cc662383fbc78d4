package com.peldanor.sponic.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Tiny vertical bar meter. Width/height fixed; the fill rises from the bottom
 * with the level (clamped to 0..1) and turns green→yellow→red as it goes up.
 *
 * Display-only: the caller passes the level to show.
 */
@Composable
fun VuMeter(level: Float, modifier: Modifier = Modifier) {
    // The raw level is animated unclamped, so a level above 1 still reads red and a negative one
    // green.
    val animated by animateFloatAsState(
        targetValue = level,
        animationSpec = tween(durationMillis = 50),
        label = "vu_level"
    )
    // Thresholds are strict, so exactly 0.85 shows yellow and exactly 0.6 shows green.
    val color = when {
        animated > 0.85f -> Color(0xFFE53935) // peak: red
        animated > 0.6f -> Color(0xFFFDD835)  // mid: yellow
        else -> Color(0xFF43A047)             // low: green
    }
    // BottomCenter alignment anchors the fill so it grows upward.
    Box(
        modifier = modifier
            .width(8.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The fill fraction is clamped here only, keeping the bar inside the 48dp track; its own
        // clip rounds the top edge too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(animated.coerceIn(0f, 1f))
                .clip(RoundedCornerShape(4.dp))
                .background(color)
        )
    }
}
