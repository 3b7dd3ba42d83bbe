package com.zaldaria.ca.player.dataSource

import J4.l_2

class OnlineDataSourceFactory(
    private val baseDataSourceFactory: l_2.a_2,
    private val licenseKeyDataSourceFactory: l_2.a_2,
    private val aesCustomScheme: String?,
) : l_2.a_2 {

    /**
     * Each call creates a fresh pair of delegates, so sources share no open state.
     */
    override fun createDataSource(): l_2 {
        return OnlineDataSource(
            baseDataSourceFactory.createDataSource(),
            licenseKeyDataSourceFactory.createDataSource(),
            aesCustomScheme
        )
    }
}
