/*
 * Renders one home-screen widget tile with Glance. It loads the artist image from a local file
 * path and fills the tile with it, then layers a 56dp strip with a gradient background over the
 * image. In that strip, content is centered according to the model's type: an anniversary day
 * count computed from the stored instant and today's date, a calendar for the current time, or the
 * battery percentage read from the battery broadcast. The whole tile runs the caller's click
 * action.
 */
package com.melmeto.fanbase.user.widget

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.BatteryManager

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size

import com.melmeto.fanbase.user.R
import com.melmeto.fanbase.user.component.AnniversaryContent
import com.melmeto.fanbase.user.component.BatteryContent
import com.melmeto.fanbase.user.component.CalenderContent
import com.melmeto.fanbase.user.data.model.HomeWidgetCountingMethodType
import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import com.melmeto.fanbase.user.data.model.HomeWidgetType

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import kotlin.math.max

@Composable
fun HomeWidgetItem(
    model: HomeWidgetModel,
    size: Dp,
    context: Context,
    onClickAction: Action
) {
    // The file is decoded again on every composition. A missing file gives null, and the tile then
    // shows only the strip.
    val bitmap = loadPngAsBitmap(model.artistImageLocalPath)

    Box(
        modifier = GlanceModifier
            .clickable(onClickAction)
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        // The Image is placed before the Row, so inside the Box the strip is drawn on top of the
        // picture.
        if (bitmap != null) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = null,
                modifier = GlanceModifier
                    .fillMaxSize()
            )
        }
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .height(56.dp)
                .background(ImageProvider(R.drawable.widget_gradation_bottom))
        ) {
            // Weighted spacers on both sides center the content horizontally in the strip.
            Spacer(GlanceModifier.defaultWeight())
            HomeWidgetContent(context, model)
            Spacer(GlanceModifier.defaultWeight())
        }
    }
}

@Composable
private fun HomeWidgetContent(context: Context, model: HomeWidgetModel) {
    // A null type returns early and leaves the strip empty.
    when(model.type ?: return) {
        HomeWidgetType.ANNIVERSARY -> {
            // dateTime must be in Instant's ISO-8601 form with a Z or an offset, or parse throws.
            // Converting to the system zone can move the calendar day away from the UTC date.
            val date = Instant.parse(model.dateTime)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            val now = LocalDate.now()
            // Today is passed first, so a target date in the future gives a positive difference.
            val anniv = daysBetween(now, date, model.countingMethodType)
            AnniversaryContent(
                context = context,
                label = model.displayText,
                count = anniv.toString()
            )
        }
        HomeWidgetType.CALENDER -> {
            CalenderContent(
                today = LocalDateTime.now(),
            )
        }
        HomeWidgetType.BATTERY -> {
            BatteryContent(
                battery = getBatteryLevel(context)
            )
        }
    }
}

/**
 * Returns the whole-day distance clamped at zero. Example: if date2 is 10 days before date1, days
 * is -10, so COUNT_UP returns 10 and COUNT_DOWN returns 0. A target date in the future counts down
 * and gives 0 when counting up.
 */
private fun daysBetween(
    date1: LocalDate,
    date2: LocalDate,
    countingMethodType: HomeWidgetCountingMethodType
): Int {
    // The day difference is a Long and is narrowed to Int.
    val days = ChronoUnit.DAYS.between(date1, date2).toInt() // date2 - date1

    return when (countingMethodType) {
        HomeWidgetCountingMethodType.COUNT_UP -> max(0, -days)
        HomeWidgetCountingMethodType.COUNT_DOWN -> max(0, days)
    }
}

private fun getBatteryLevel(context: Context): Int {
    // With a null receiver, the call returns the current sticky battery intent without registering
    // anything, so there is nothing to unregister.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
    // Example: level 45 with scale 50 gives 90. If either value is missing, the function reports
    // 100.
    return if (level >= 0 && scale > 0) level * 100 / scale else 100
}

/**
 * The existence check only skips missing paths. decodeFile can still return null when the content
 * is not a decodable image.
 */
private fun loadPngAsBitmap(path: String): Bitmap? {
    val file = File(path)
    return if (file.exists()) {
        BitmapFactory.decodeFile(file.path)
    } else null
}
