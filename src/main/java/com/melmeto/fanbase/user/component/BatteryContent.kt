/*
 * Draws a centered Glance row for a battery level, with an icon picked by level band and the level
 * as a white bold percentage. The same Int drives both the icon and the text, so the two always
 * stay in step. batteryIcon maps the level to one of four drawables, and BatteryContent lays out
 * the icon, a small spacer and the text.
 */
package com.melmeto.fanbase.user.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.melmeto.fanbase.user.R
import androidx.compose.ui.graphics.Color as ComColor

@Composable
fun BatteryContent(battery: Int) {
    val alignCenterVertically = Alignment.Vertical.CenterVertically
    val alignCenterHorizontally = Alignment.Horizontal.CenterHorizontally
    Row(
        verticalAlignment = alignCenterVertically,
        horizontalAlignment = alignCenterHorizontally,
        modifier = GlanceModifier.fillMaxWidth()
    ) {
        // The icon is decorative, with a null contentDescription, so accessibility services read
        // only the percentage text beside it.
        Image(
            provider = ImageProvider(batteryIcon(battery)),
            modifier = GlanceModifier
                .size(42.dp)
                .padding(bottom = (-10).dp),
            contentDescription = null
        )
        // This gives a fixed 2dp gap between the icon and the number.
        Spacer(modifier = GlanceModifier.size(2.dp))
        // The raw Int is printed with no clamping, so 120 shows "120%" and -5 shows "-5%", while
        // the icon stops at full or low.
        Text(
            text = "${battery}%",
            style = TextStyle(
                color = ColorProvider(ComColor.White),
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/**
 * Bands use strict bounds: 76 and up is full, 51–75 high, 26–50 medium, and 25 and below
 * (zero and negative values too) low.
 */
private fun batteryIcon(battery: Int): Int {
    // The checks run from the highest band down, and the first true one wins. For 50, 75<50 and
    // 50<50 fail but 25<50 passes, so medium is used.
    return when {
        75 < battery -> R.drawable.battery_full
        50 < battery -> R.drawable.battery_high
        25 < battery -> R.drawable.battery_medium
        else -> R.drawable.battery_low
    }
}
