/*
 * Builds an OnlineDataSource on each createDataSource call. Each one gets a fresh base and license
 * source from the two factories, plus the shared aesCustomScheme that decides which source handles
 * a URI.
 */
package com.zaldaria.ca.player.dataSource

import com.google.android.exoplayer2.upstream.DataSource

class OnlineDataSourceFactory(
    private val baseDataSourceFactory: DataSource.Factory,
    private val licenseKeyDataSourceFactory: DataSource.Factory,
    private val aesCustomScheme: String?,
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        return OnlineDataSource(
            baseDataSourceFactory.createDataSource(),
            licenseKeyDataSourceFactory.createDataSource(),
            aesCustomScheme
        )
    }
}
