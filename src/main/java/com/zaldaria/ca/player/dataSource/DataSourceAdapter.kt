package com.zaldaria.ca.player.dataSource

import J4.N_2
import J4.l_2
import J4.p_2
import android.net.Uri

abstract class DataSourceAdapter : l_2 {

    private var dataSource: l_2?= null

    abstract override fun addTransferListener(transferListener: N_2)

    /**
     * The chosen delegate is stored so read, getUri and close use the same one.
     */
    override fun open(dataSpec: p_2): Long {
        dataSource = getAdaptedDataSource(dataSpec)
        return K4.a_2.e(dataSource).open(dataSpec)
    }

    abstract fun getAdaptedDataSource(dataSpec: p_2): l_2?

    override fun getUri(): Uri? = dataSource?.uri

    override fun read(target: ByteArray, offset: Int, readLength: Int): Int {
        return K4.a_2.e(dataSource).read(target, offset, readLength)
    }

    /**
     * dataSource is cleared even if close throws, so getUri returns null and a later open starts
     * fresh.
     */
    override fun close() {
        try {
            dataSource?.close()
        } finally {
            dataSource = null
        }
    }
}
