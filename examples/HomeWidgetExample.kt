/*
 * Plays the launcher against the widget code. It writes models into the preferences that
 * HomeWidgetRepository reads, binds id 42 to HomeWidgetReceiver and runs the configure screen for
 * that id. It then waits until the launcher holds a view for 42 and reads texts and a click target
 * from that view tree. The two View helpers walk whatever tree the shadow AppWidgetManager
 * returns.
 */
package examples

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.melmeto.fanbase.user.data.HomeWidgetRepository
import com.melmeto.fanbase.user.data.extention.HomeWidgetModelJsonHelper
import com.melmeto.fanbase.user.data.model.HomeWidgetCountingMethodType
import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import com.melmeto.fanbase.user.data.model.HomeWidgetType
import com.melmeto.fanbase.user.widget.HomeWidgetConfigureActivity
import com.melmeto.fanbase.user.widget.HomeWidgetReceiver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.Device
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The launcher's part for the home-screen widget: it binds a widget id, opens the configure
 * screen, picks a model that the app stored, shows the widget that Glance renders, and clicks it.
 */
@RunWith(RobolectricTestRunner::class)
class HomeWidgetExample {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    /**
     * Collects every TextView's text depth first, a view's own text before its children's, so the
     * printed list follows layout order. A view that is neither a TextView nor a ViewGroup adds
     * nothing.
     */
    private fun View.texts(): List<String> =
        ((this as? TextView)?.text?.toString()?.let { listOf(it) } ?: emptyList()) +
            ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).texts() } } ?: emptyList())

    /**
     * Returns the first view with a click listener in the same depth-first order, the view itself
     * before its children. When no view has one it returns null, and the click below is skipped.
     */
    private fun View.clickable(): View? =
        if (hasOnClickListeners()) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).clickable() } }

    @Test
    fun run() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The test WorkManager is set up before any Glance widget work can be queued, so that work
        // runs on it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val models = listOf(
            HomeWidgetModel("a1", "Debut anniversary", HomeWidgetType.ANNIVERSARY, "Debut", Instant.now().minus(400, ChronoUnit.DAYS).toString(), countingMethodType = HomeWidgetCountingMethodType.COUNT_UP),
            HomeWidgetModel("c1", "Calendar", HomeWidgetType.CALENDER),
            HomeWidgetModel("b1", "Battery", HomeWidgetType.BATTERY),
        )
        // Each model becomes its own JSON string, and the list is stored under KEY_MODELS as a
        // JSON array of those strings, the form HomeWidgetRepository.all reads. commit writes
        // synchronously, so the list is in place before the configure screen opens.
        val json = models.map { HomeWidgetModelJsonHelper.toJson(it) }
        context.getSharedPreferences(HomeWidgetRepository.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(HomeWidgetRepository.KEY_MODELS, kotlinx.serialization.json.JsonArray(json.map { kotlinx.serialization.json.JsonPrimitive(it) }).toString())
            .commit()
        println("widget: the app stored ${models.map { it.widgetName }}")

        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val provider = ComponentName(context, HomeWidgetReceiver::class.java)
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        manager.bindAppWidgetId(42, provider)
        println("widget: the launcher bound widget id 42 to $provider")

        val intent = Intent(context, HomeWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42)
        val scenario = ActivityScenario.launchActivityForResult<HomeWidgetConfigureActivity>(intent)
        // The click picks the model by its widgetName, the text ConfigureWidgetScreen shows.
        // scenario.result then waits for the activity to finish and holds the id it returned.
        composeRule.onNodeWithText("Debut anniversary").performClick()
        println("widget: configure screen finished with result ${scenario.result.resultCode}, id ${scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)}")

        Device.runUntil { manager.getViewFor(42) != null }
        val widget = manager.getViewFor(42)
        println("widget: the widget shows ${widget.texts().filter { it.isNotEmpty() }}")
        widget.clickable()?.performClick()
        println("widget: the click started ${shadowOf(context as Application).nextStartedActivity?.component?.className}")
    }
}
