/*
 * Routes each opened DataSpec to the license source when its URI scheme equals aesCustomScheme,
 * and otherwise to the base source. Transfer listeners are registered on both sources.
 */
package com.zaldaria.ca.player.dataSource

import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec

internal class OnlineDataSource(
    private val baseDataSource: DataSource,
    private val licenseDataSource: DataSource,
    private val aesCustomScheme: String?
): DataSourceAdapter() {

    override fun addTransferListener(transferListener: TransferListener) {
        baseDataSource.addTransferListener(transferListener)
        licenseDataSource.addTransferListener(transferListener)
    }

    override fun getAdaptedDataSource(dataSpec: DataSpec): DataSource {
        // A null aesCustomScheme matches URIs that have no scheme.
        return if (dataSpec.uri.scheme == aesCustomScheme) licenseDataSource else baseDataSource
    }

}
