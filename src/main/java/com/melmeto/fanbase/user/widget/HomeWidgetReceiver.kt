/*
 * Glance routes the launcher's widget broadcasts to this one HomeWidget instance.
 */
package com.melmeto.fanbase.user.widget

import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** The launcher's entry to the widget: it adds, updates and removes HomeWidget. */
class HomeWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = HomeWidget()
}
