/*
 * Creates a new LicenseKeyDataSource per call, each sharing the same key array and network flag.
 */
package com.zaldaria.ca.player.dataSource

import com.google.android.exoplayer2.upstream.DataSource

class LicenseKeyDataSourceFactory(
    private val encryptionKey: ByteArray,
    private val isNetwork: Boolean
) : DataSource.Factory {
    override fun createDataSource(): DataSource = LicenseKeyDataSource(encryptionKey, isNetwork)
}
