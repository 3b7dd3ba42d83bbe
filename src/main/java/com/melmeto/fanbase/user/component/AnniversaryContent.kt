/*
 * Builds a Glance widget block for an anniversary count, with the label in a small bold line over
 * the count in large bold digits. A localized day-unit string follows the count on the same row.
 * All text is white, so the caller must supply a dark enough background. The label and count are
 * shown as given, and only a null label is replaced.
 */
package com.melmeto.fanbase.user.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.melmeto.fanbase.user.R
import androidx.compose.ui.graphics.Color as ComColor

@Composable
fun AnniversaryContent(
    context: Context,
    label: String?,
    count: String
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 8.dp)
    ) {
        // A null label becomes an empty string, so the top line still takes up its slot in the
        // column.
        Text(
            text = label ?: "",
            modifier = GlanceModifier.padding(bottom = (-2).dp),
            style = TextStyle(
                color = ColorProvider(ComColor.White),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Row {
            // The count is a String shown without any parsing, so the caller formats it; for
            // example, passing "100" renders "100" before the day unit.
            Text(
                text = count,
                style = TextStyle(
                    color = ColorProvider(ComColor.White),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = GlanceModifier.padding(top = (-6).dp),
            )
            // The unit comes from the app resources through the passed Context, so it follows the
            // device locale while the count does not.
            Text(
                text = context.getString(R.string.day_unit),
                style = TextStyle(
                    color = ColorProvider(ComColor.White),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                ),
                modifier = GlanceModifier.padding(top = (-6).dp),
            )
        }
    }
}
