/*
 * DataStore reads and writes a widget's model through these two methods, and
 * HomeWidgetModelJsonHelper does the JSON work.
 */
package com.melmeto.fanbase.user.widget

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer
import com.melmeto.fanbase.user.data.extention.HomeWidgetModelJsonHelper
import com.melmeto.fanbase.user.data.model.HomeWidgetModel
import kotlinx.serialization.SerializationException
import java.io.InputStream
import java.io.OutputStream

/** Stores a widget's Glance state, its model, as the model's JSON. */
class HomeWidgetModelSerializer : Serializer<HomeWidgetModel> {
    /**
     * A widget with no stored state reads as a default HomeWidgetModel.
     */
    override val defaultValue = HomeWidgetModel()

    override suspend fun readFrom(input: InputStream): HomeWidgetModel = try {
        HomeWidgetModelJsonHelper.fromJson(input.readBytes().decodeToString())
    } catch (e: SerializationException) {
        throw CorruptionException("Cannot read the widget model.", e)
    }

    override suspend fun writeTo(t: HomeWidgetModel, output: OutputStream) {
        output.write(HomeWidgetModelJsonHelper.toJson(t).encodeToByteArray())
    }
}
