package com.zaldaria.ca.player.dataSource

import J4.N_2
import J4.l_2
import J4.p_2

internal class OnlineDataSource(
    private val baseDataSource: l_2,
    private val licenseDataSource: l_2,
    private val aesCustomScheme: String?
): DataSourceAdapter() {

    override fun addTransferListener(transferListener: N_2) {
        baseDataSource.addTransferListener(transferListener)
        licenseDataSource.addTransferListener(transferListener)
    }

    /**
     * When aesCustomScheme is null, a missing scheme also selects licenseDataSource, because
     * Kotlin's == treats two nulls as equal.
     */
    override fun getAdaptedDataSource(dataSpec: p_2): l_2 {
        return if (dataSpec.a.scheme == aesCustomScheme) licenseDataSource else baseDataSource
    }

}
