/*
 * Configuration screen shown when a widget is placed. It reads the widget id from the launch
 * intent and lists the repository's models. On a pick it saves the model, writes it into that
 * widget's Glance state, redraws the widget, returns RESULT_OK with the id and finishes. A launch
 * without a valid id finishes at once with no result set.
 */
package com.melmeto.fanbase.user.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.glance.GlanceId
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.state.updateAppWidgetState
import com.melmeto.fanbase.user.data.HomeWidgetRepository
import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class HomeWidgetConfigureActivity : ComponentActivity() {
  /**
   * Stays invalid until onCreate reads the launch intent.
   */
  private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID

  /**
   * Only set after the id check passes, so it is never touched on the early-finish path.
   */
  lateinit var repository: HomeWidgetRepository

  /**
   * The result intent carries the same widget id the activity was launched with.
   */
  private fun setResultOk() {
    Intent().apply {
      putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

      setResult(Activity.RESULT_OK, this)
    }
  }

  private fun updateWidget(context: Context, glanceId: GlanceId, model: HomeWidgetModel) {
    // Not the activity's scope: finish() follows at once, and the write and update outlive it.
    MainScope().launch {
      // The state is written before update, so provideGlance reads the newly picked model's id.
      updateAppWidgetState(context, HomeWidgetModelStateDefinition, glanceId) { model }

      HomeWidget().update(context, glanceId)
    }
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // A missing extra falls back to INVALID_APPWIDGET_ID, so a launch without a widget id ends at
    // the check below.
    appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
      ?: AppWidgetManager.INVALID_APPWIDGET_ID

    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish()
      return
    }

    repository = HomeWidgetRepository(this)
    // The list is read once here; models saved later do not appear while the screen is open.
    val models = repository.all

    setContent {
      ConfigureWidgetScreen(models, onBack = ::finish) { widget ->
        repository.save(widget.id, widget)

        // Wraps the platform widget id so the Glance state and update calls target this widget.
        val glanceId = AppWidgetId(appWidgetId)

        updateWidget(context = this, glanceId, widget)
        // The result is set before finish() so it is returned with the closing activity.
        setResultOk()

        finish()
      }
    }
  }
}
