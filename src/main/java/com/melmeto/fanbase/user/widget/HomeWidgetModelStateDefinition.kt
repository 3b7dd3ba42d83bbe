/*
 * Gives Glance per-widget storage for HomeWidgetModel. Each fileKey maps to its own DataStore
 * file, which HomeWidgetModelSerializer reads and writes. getLocation returns the same file that
 * getDataStore opens, so the two must stay in sync.
 */
package com.melmeto.fanbase.user.widget

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.dataStoreFile
import androidx.glance.state.GlanceStateDefinition

import com.melmeto.fanbase.user.data.model.HomeWidgetModel

import java.io.File

object HomeWidgetModelStateDefinition : GlanceStateDefinition<HomeWidgetModel> {
    override suspend fun getDataStore(
        context: Context,
        fileKey: String
    ): DataStore<HomeWidgetModel> =
        DataStoreFactory.create(
            serializer = HomeWidgetModelSerializer(),
            produceFile = { context.dataStoreFile(fileKey) }
        )

    override fun getLocation(
        context: Context,
        fileKey: String
    ): File = context.dataStoreFile(fileKey)
}
