/*
 * Shows a Back row above a lazy list of models. Both actions go to the caller, so the screen keeps
 * no state of its own and what a selection does is up to onSelect.
 */
package com.melmeto.fanbase.user.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melmeto.fanbase.user.data.model.HomeWidgetModel

/** Lists the stored widget models by name; picking one hands it to [onSelect]. */
@Composable
fun ConfigureWidgetScreen(
    models: List<HomeWidgetModel>,
    onBack: () -> Unit,
    onSelect: (HomeWidgetModel) -> Unit,
) {
    // clickable comes before padding, so the whole padded row takes the click, not only the text.
    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        BasicText(
            text = "Back",
            style = TextStyle(color = Color.Blue, fontSize = 16.sp),
            modifier = Modifier.clickable(onClick = onBack).padding(16.dp),
        )
        LazyColumn {
            // Each row is found by widgetName alone, so two models with the same name look
            // identical here.
            items(models) { model ->
                BasicText(
                    text = model.widgetName,
                    style = TextStyle(color = Color.Black, fontSize = 18.sp),
                    modifier = Modifier.fillMaxWidth().clickable { onSelect(model) }.padding(16.dp),
                )
            }
        }
    }
}
