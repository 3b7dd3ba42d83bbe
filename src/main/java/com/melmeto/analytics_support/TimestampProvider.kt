/*
 * Implements the imported ValueProvider by ignoring the map and returning the current epoch time
 * in milliseconds as a decimal string.
 */
package com.melmeto.analytics_support

import L5.b_2 as ValueProvider

class TimestampProvider : ValueProvider {
    override fun getValue(map: Map<String, Any>): String {
        return System.currentTimeMillis().toString()
    }
}
