/*
 * Converts widget models to and from JSON text through one shared Json configuration. The list
 * reader expects an array of JSON strings, each string holding one model encoded as toJson writes
 * it.
 */
package com.melmeto.fanbase.user.data.extention

import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object HomeWidgetModelJsonHelper {
    /**
     * Extra keys in the input are skipped instead of failing the decode, and lenient parsing
     * accepts loosely formatted JSON.
     */
    private val jsonFormatter = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun fromJson(json: String): HomeWidgetModel {
        return jsonFormatter.decodeFromString(HomeWidgetModel.serializer(), json)
    }

    fun toJson(model: HomeWidgetModel): String {
        return jsonFormatter.encodeToString(HomeWidgetModel.serializer(), model)
    }

    fun toHomeWidgetModelList(json: String): List<HomeWidgetModel> {
        return jsonFormatter.decodeFromString(ListSerializer(String.serializer()), json).map {
            jsonFormatter.decodeFromString(HomeWidgetModel.serializer(), it)
        }
    }
}
