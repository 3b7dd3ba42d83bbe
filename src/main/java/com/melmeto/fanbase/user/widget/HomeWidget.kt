/*
 * Draws a Glance home-screen widget from its stored state. The state holds a model whose id is
 * used on each composition to look up the current model in HomeWidgetRepository, and that model is
 * drawn at a size taken from the widget's smaller side. Tapping it opens MainActivity. The
 * configure activity writes the state this class reads.
 */
package com.melmeto.fanbase.user.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceId
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import com.melmeto.fanbase.user.MainActivity
import com.melmeto.fanbase.user.data.HomeWidgetRepository
import com.melmeto.fanbase.user.data.model.HomeWidgetModel

class HomeWidget : GlanceAppWidget() {
  override val stateDefinition = HomeWidgetModelStateDefinition
  /**
   * With Single, LocalSize reports one size per widget instead of one per layout, which is the
   * size scaled below.
   */
  override val sizeMode = SizeMode.Single

  @Composable
  private fun GlanceContent(model: HomeWidgetModel?, size: Dp, context: Context, action: Action) {
    // A null model, as when the repository finds nothing for the stored id, renders no content.
    if (model != null) HomeWidgetItem(model, size, context, action)
  }

  override suspend fun provideGlance(context: Context, id: GlanceId) {
    provideContent {
      val model = currentState<HomeWidgetModel>()
      val repository = HomeWidgetRepository(context)

      // Only the id from the state is used; the drawn model is the repository's copy, so saved
      // changes show on the next update.
      val fetchedModel = repository.find(model.id)
      // The widget content is scaled to the smaller side of the current widget size
      val size = LocalSize.current.run { minOf(width, height) }

      GlanceContent(
        fetchedModel,
        size,
        context,
        action = actionStartActivity<MainActivity>(actionParametersOf())
      )
    }
  }
}
