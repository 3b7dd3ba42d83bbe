/*
 * The list and the single models share one preferences file but live under different keys, so a
 * model saved by id never appears in all.
 */
package com.melmeto.fanbase.user.data

import android.content.Context
import com.melmeto.fanbase.user.data.extention.HomeWidgetModelJsonHelper
import com.melmeto.fanbase.user.data.model.HomeWidgetModel

/**
 * The widget models that the app stores in its preferences: the list under [KEY_MODELS] as a JSON
 * array of model JSON strings, and each saved model under its own id.
 */
class HomeWidgetRepository(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * With nothing stored under KEY_MODELS, this reads as an empty list.
     */
    val all: List<HomeWidgetModel>
        get() = preferences.getString(KEY_MODELS, null)
            ?.let { HomeWidgetModelJsonHelper.toHomeWidgetModelList(it) }
            .orEmpty()

    fun find(id: String): HomeWidgetModel? =
        preferences.getString(id, null)?.let { HomeWidgetModelJsonHelper.fromJson(it) }

    fun save(id: String, model: HomeWidgetModel) {
        // apply updates the in-memory preferences at once and writes to disk later, so a find
        // right after save already sees the model.
        preferences.edit().putString(id, HomeWidgetModelJsonHelper.toJson(model)).apply()
    }

    companion object {
        const val PREFERENCES_NAME = "HomeWidgetPreferences"
        const val KEY_MODELS = "home_widget_models"
    }
}
