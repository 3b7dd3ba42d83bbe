package com.zaldaria.ca.player

/** An HLS stream's AES key, served to key URIs with [scheme] instead of being fetched. */
class PlayerAssetLoader(
    val encryptionKey: ByteArray,
    val scheme: String,
)
