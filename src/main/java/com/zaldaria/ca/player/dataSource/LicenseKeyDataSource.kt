/*
 * Serves the in-memory encryptionKey bytes as a DataSource stream and reports open, transfer and
 * close through BaseDataSource's listener hooks. open resets the unread count to the key length
 * and returns it. Each read then copies the next slice of the key.
 */
package com.zaldaria.ca.player.dataSource

import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import android.net.Uri
import kotlin.math.min

class LicenseKeyDataSource(
    private val encryptionKey: ByteArray,
    private val isNetwork: Boolean
) : BaseDataSource(isNetwork) {

    private lateinit var dataSpec: DataSpec
    private var bytesRemaining = 0

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)

        this.dataSpec = dataSpec
        bytesRemaining = encryptionKey.size
        transferStarted(dataSpec)

        return bytesRemaining.toLong()
    }

    override fun getUri(): Uri = dataSpec.uri

    override fun read(target: ByteArray, offset: Int, readLength: Int): Int {
        if (bytesRemaining == 0) {
            return -1
        } else {
            val bytesRead = min(bytesRemaining, readLength)

            // The start index is derived from the remainder: with a 16-byte key and 6 bytes left,
            // copying starts at index 10.
            System.arraycopy(encryptionKey, encryptionKey.size - bytesRemaining, target, offset, bytesRead)

            bytesRemaining -= bytesRead
            bytesTransferred(bytesRead)

            return bytesRead
        }
    }

    override fun close() {
        transferEnded()
    }
}
