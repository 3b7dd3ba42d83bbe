/*
 * Serializable message that carries a single language string, which cannot be null.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class LanguageMessage(
    val language: String
)
