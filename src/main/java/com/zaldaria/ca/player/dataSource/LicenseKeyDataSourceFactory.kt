package com.zaldaria.ca.player.dataSource

import J4.l_2

class LicenseKeyDataSourceFactory(
    private val encryptionKey: ByteArray,
    private val isNetwork: Boolean
) : l_2.a_2 {
    /**
     * Every source created here shares the same key array.
     */
    override fun createDataSource(): l_2 = LicenseKeyDataSource(encryptionKey, isNetwork)
}
