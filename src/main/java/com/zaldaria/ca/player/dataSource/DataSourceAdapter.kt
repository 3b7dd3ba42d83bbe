/*
 * Base for a DataSource that picks a delegate for each DataSpec in open, then routes read, getUri
 * and close to it. open must run before read, since read asserts that a delegate exists. close
 * clears the delegate even when the delegate's own close throws.
 */
package com.zaldaria.ca.player.dataSource

import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import android.net.Uri

abstract class DataSourceAdapter : DataSource {

    private var dataSource: DataSource?= null

    abstract override fun addTransferListener(transferListener: TransferListener)

    override fun open(dataSpec: DataSpec): Long {
        dataSource = getAdaptedDataSource(dataSpec)
        return com.google.android.exoplayer2.util.Assertions.checkNotNull(dataSource).open(dataSpec)
    }

    /**
     * Returning null makes open fail on the checkNotNull assertion.
     */
    abstract fun getAdaptedDataSource(dataSpec: DataSpec): DataSource?

    override fun getUri(): Uri? = dataSource?.uri

    override fun read(target: ByteArray, offset: Int, readLength: Int): Int {
        return com.google.android.exoplayer2.util.Assertions.checkNotNull(dataSource).read(target, offset, readLength)
    }

    override fun close() {
        try {
            dataSource?.close()
        } finally {
            dataSource = null
        }
    }
}
