/*
 * Serializable message listing the available language strings and the active one, which may be
 * null.
 */
package com.zalberio.bunkyo.cast.message

import kotlinx.serialization.Serializable

@Serializable
data class LanguageListMessage(
    val languages: List<String>,
    val activeLanguage: String?
)
