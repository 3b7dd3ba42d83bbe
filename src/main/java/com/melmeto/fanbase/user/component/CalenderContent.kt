/*
 * Draws a Glance date block from a LocalDateTime, with the year in a small line above the month
 * and day in large digits. The short English weekday follows in upper case on the same row. The
 * time-of-day part of the value is never read, and all text is white and bold.
 */
package com.melmeto.fanbase.user.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.time.LocalDateTime
import java.time.format.TextStyle as DateTextStyle
import java.util.Locale
import androidx.compose.ui.graphics.Color as ComColor

@Composable
fun CalenderContent(today: LocalDateTime) {
    Column {
        Text(
            text = today.year.toString(),
            modifier = GlanceModifier.padding(bottom = (-4).dp),
            style = TextStyle(
                color = ColorProvider(ComColor.White),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Row {
            // Month and day are joined with a dot and no zero padding, so March 7 renders "3.7"
            // and December 25 renders "12.25".
            Text(
                text = "${today.monthValue}.${today.dayOfMonth}",
                modifier = GlanceModifier.padding(top = (-4).dp),
                style = TextStyle(
                    color = ColorProvider(ComColor.White),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Spacer(modifier = GlanceModifier.size(4.dp))
            // Locale.US fixes the weekday to English whatever the device language. SHORT and
            // uppercase() turn Tuesday into "TUE".
            Text(
                text = today.dayOfWeek.getDisplayName(
                    DateTextStyle.SHORT,
                    Locale.US
                ).uppercase(),
                style = TextStyle(
                    color = ColorProvider(ComColor.White),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}
