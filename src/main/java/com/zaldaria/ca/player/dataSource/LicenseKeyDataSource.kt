package com.zaldaria.ca.player.dataSource

import J4.f_2
import J4.p_2
import android.net.Uri
import kotlin.math.min

class LicenseKeyDataSource(
    private val encryptionKey: ByteArray,
    private val isNetwork: Boolean
) : f_2(isNetwork) {

    private lateinit var dataSpec: p_2
    private var bytesRemaining = 0

    override fun open(dataSpec: p_2): Long {
        transferInitializing(dataSpec)

        this.dataSpec = dataSpec
        bytesRemaining = encryptionKey.size
        transferStarted(dataSpec)

        return bytesRemaining.toLong()
    }

    override fun getUri(): Uri = dataSpec.a

    /**
     * Reads walk the key in order. With a 16-byte key and readLength 10, the first read returns
     * bytes 0-9, the second bytes 10-15, and the third -1.
     */
    override fun read(target: ByteArray, offset: Int, readLength: Int): Int {
        if (bytesRemaining == 0) {
            return -1
        } else {
            val bytesRead = min(bytesRemaining, readLength)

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
