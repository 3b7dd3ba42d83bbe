/*
 * Tests the home-screen widget end to end under Robolectric. Models are stored in shared
 * preferences the way the app stores them. The tests cover the configure activity that binds a
 * model to a widget id, the Glance rendering of each widget type, and the repository that reads
 * models back. Rendering composes the widget into RemoteViews for a 160 dp square and applies them
 * to a real view tree, so assertions read its texts, image resources and click handlers. Battery
 * levels come from sticky broadcasts, and dates are set relative to today, so day counts stay the
 * same on any run.
 */
package com.melmeto.fanbase.user.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.BatteryManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.AppWidgetId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.melmeto.fanbase.user.MainActivity
import com.melmeto.fanbase.user.R
import com.melmeto.fanbase.user.data.HomeWidgetRepository
import com.melmeto.fanbase.user.data.extention.HomeWidgetModelJsonHelper
import com.melmeto.fanbase.user.data.model.HomeWidgetCountingMethodType
import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import com.melmeto.fanbase.user.data.model.HomeWidgetType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import support.Device
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class HomeWidgetTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Dated three days ago and counting up, so it renders 3 days; the last tests count the same
     * date down.
     */
    private val anniversary = HomeWidgetModel("a1", "Debut day", HomeWidgetType.ANNIVERSARY, "Debut", daysFromToday(-3), countingMethodType = HomeWidgetCountingMethodType.COUNT_UP)
    private val calendar = HomeWidgetModel("c1", "Calendar", HomeWidgetType.CALENDER)
    private val battery = HomeWidgetModel("b1", "Battery", HomeWidgetType.BATTERY)

    /**
     * The start of the day offset from today in local time, as an ISO instant string, so day
     * counts come out whole whatever time the test runs.
     */
    private fun daysFromToday(days: Long) = LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toString()

    /** Stores the models as the app does: the list, and each model under its id. */
    private fun storeModels(vararg models: HomeWidgetModel) {
        // The list is a JSON array of strings, each one a model's JSON with its quotes escaped;
        // this is the shape toHomeWidgetModelList parses in the last test.
        val list = models.joinToString(",", "[", "]") { "\"" + HomeWidgetModelJsonHelper.toJson(it).replace("\"", "\\\"") + "\"" }
        context.getSharedPreferences(HomeWidgetRepository.PREFERENCES_NAME, Context.MODE_PRIVATE).edit().apply {
            putString(HomeWidgetRepository.KEY_MODELS, list)
            // Each model is also stored under its own id, which is what the repository's find
            // reads.
            models.forEach { putString(it.id, HomeWidgetModelJsonHelper.toJson(it)) }
        }.commit()
    }

    /** The widget as the launcher shows it: Glance's RemoteViews for the model, applied to a view. */
    private fun render(model: HomeWidgetModel): View {
        // The model goes in as the Glance state directly, without anything being saved for widget
        // id 1.
        val remoteViews = runBlocking { HomeWidget().compose(context, AppWidgetId(1), size = DpSize(160.dp, 160.dp), state = model) }
        // Applying inflates the RemoteViews into real views, so their texts and drawables can be
        // read back.
        return remoteViews.apply(context, FrameLayout(context))
    }

    /**
     * The view and all of its descendants, depth first, each parent before its children.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

    /**
     * Empty text views are dropped, so assertions list only the strings actually shown.
     */
    private fun View.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }

    /**
     * Image views with no drawable are skipped; for the rest, the shadow reports the resource id
     * the drawable was created from.
     */
    private fun View.imageResources() = all().filterIsInstance<ImageView>().mapNotNull { it.drawable?.let { d -> shadowOf(d).createdFromResId } }

    private fun bindWidget(): Int {
        // Registers the widget receiver as an installed provider and binds id 7 to it, so
        // configuration and updates have a real widget to act on.
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val provider = ComponentName(context, HomeWidgetReceiver::class.java)
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        manager.bindAppWidgetId(7, provider)
        return 7
    }

    @Test
    fun `the configure screen lists the models, and picking one saves, renders and returns it`() {
        // Initialised before the launch, so any WorkManager use during configuration runs in its
        // test mode.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        storeModels(anniversary, battery)
        val id = bindWidget()
        val intent = Intent(context, HomeWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val scenario = ActivityScenario.launchActivityForResult<HomeWidgetConfigureActivity>(intent)

        // Both stored models are listed by their widgetName.
        composeRule.onNodeWithText("Battery").assertExists()
        composeRule.onNodeWithText("Debut day").performClick()
        scenario.close() // destroyed right after it finishes; the write and update still land
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        assertEquals(id, scenario.result.resultData.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))

        // Waits until the update started by the selection gives the widget a view.
        Device.runUntil { shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) != null }
        // The chosen model is saved as the widget's Glance state under its id.
        assertEquals(anniversary, runBlocking { getAppWidgetState(context, HomeWidgetModelStateDefinition, AppWidgetId(id)) })
        assertTrue("Debut" in shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).texts())

        // The launcher's update reaches the receiver, which records the widget for GlanceAppWidgetManager.
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, HomeWidgetReceiver::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Only after the update broadcast does Glance list this widget's id.
        Device.runUntil { runBlocking { GlanceAppWidgetManager(context).getGlanceIds(HomeWidget::class.java) } == listOf(AppWidgetId(id)) }
    }

    @Test
    fun `the configure screen finishes at once without a widget id`() {
        // Without EXTRA_APPWIDGET_ID the screen finishes with a cancelled result.
        val scenario = ActivityScenario.launchActivityForResult<HomeWidgetConfigureActivity>(Intent(context, HomeWidgetConfigureActivity::class.java))
        assertEquals(Activity.RESULT_CANCELED, scenario.result.resultCode)
    }

    @Test
    fun `the widget renders anniversary, calendar and battery models, its image, or nothing without a type`() {
        // Copies a test image into the files directory; its path becomes the countDown model's
        // image.
        val image = File(context.filesDir, "artist.png").apply { writeBytes(File(Device.assets, "thumbnail.png").readBytes()) }
        // Ten days ahead with the default counting method, which renders 10 days.
        val countDown = HomeWidgetModel("a2", "Next show", HomeWidgetType.ANNIVERSARY, "Show", daysFromToday(10), image.path)
        val untyped = HomeWidgetModel("u1", "Untyped")
        storeModels(anniversary, countDown, calendar, battery, untyped)

        // Texts come in layout order: label, day count, unit.
        assertEquals(listOf("Debut", "3", "days"), render(anniversary).texts())
        assertEquals(listOf("Show", "10", "days"), render(countDown).texts())
        // Finds the model's own image by its 24-pixel bitmap width; only the model with an image
        // path shows it.
        val artist = { model: HomeWidgetModel -> render(model).all().filterIsInstance<ImageView>().any { (it.drawable as? BitmapDrawable)?.bitmap?.width == 24 } }
        assertEquals(listOf(true, false), listOf(artist(countDown), artist(anniversary)))
        val today = LocalDate.now()
        // Worked example: the calendar shows the year, then month.day without zero padding, then
        // the first three letters of the weekday's upper-case enum name, such as MON.
        assertEquals(listOf(today.year.toString(), "${today.monthValue}.${today.dayOfMonth}", today.dayOfWeek.name.take(3)), render(calendar).texts())
        // A model without a type renders no text.
        assertEquals(emptyList<String>(), render(untyped).texts())

        // Level 30 on scale 50 gives 60%, so the widget shows level over scale as a percentage.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50))
        assertEquals(listOf("60%"), render(battery).texts())
        // 60% falls in the high band.
        assertTrue(R.drawable.battery_high in render(battery).imageResources())
    }

    @Test
    fun `days count up or down from the date, never below zero, and battery bands pick their icons`() {
        storeModels(anniversary.copy(countingMethodType = HomeWidgetCountingMethodType.COUNT_DOWN), battery)
        // Three days past, counted down, would be -3; the widget shows 0 instead.
        assertEquals("0", render(anniversary.copy(countingMethodType = HomeWidgetCountingMethodType.COUNT_DOWN)).texts()[1])

        // The levels sit on either side of each band edge: 76 is full and 75 high, 50 medium and
        // 25 low, and 0 still gets the low icon.
        val bands = mapOf(100 to R.drawable.battery_full, 76 to R.drawable.battery_full, 75 to R.drawable.battery_high, 53 to R.drawable.battery_high,
            50 to R.drawable.battery_medium, 25 to R.drawable.battery_low, 1 to R.drawable.battery_low, 0 to R.drawable.battery_low)
        // Each sticky broadcast replaces the last one, so each render sees only this level. Scale
        // 100 makes the percentage equal to the level.
        bands.forEach { (level, icon) ->
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
            val view = render(battery)
            assertTrue("$level%", icon in view.imageResources())
            assertEquals(listOf("$level%"), view.texts())
        }
    }

    @Test
    fun `a click on the widget opens the main activity`() {
        storeModels(calendar)
        // Clicks the first view that has a listener; its intent must start MainActivity.
        render(calendar).all().first { it.hasOnClickListeners() }.performClick()
        assertEquals(ComponentName(context, MainActivity::class.java), shadowOf(context as android.app.Application).nextStartedActivity.component)
    }

    @Test
    fun `stored models read as a list and by id, with keys the model does not know`() {
        storeModels(anniversary, battery)
        val repository = HomeWidgetRepository(context)
        // all keeps the stored order, and find looks a model up by id, giving null for an unknown
        // one.
        assertEquals(listOf(anniversary, battery), repository.all)
        assertEquals(battery, repository.find("b1"))
        assertEquals(null, repository.find("missing"))

        context.getSharedPreferences(HomeWidgetRepository.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString("x1", """{"id":"x1","widgetName":"From a newer app","type":"battery","theme":"dark"}""").commit()
        assertEquals(HomeWidgetModel("x1", "From a newer app", HomeWidgetType.BATTERY), repository.find("x1"))
        // The list parser ignores unknown keys too, so an entry with only an id and an extra key
        // still yields one model.
        assertNotNull(HomeWidgetModelJsonHelper.toHomeWidgetModelList("""["{\"id\":\"y\",\"extra\":1}"]""").single())
    }
}
