/*
 * The three kinds of source a player can be made from.
 */
package com.zaldaria.ca.player

/** Where make finds the media; Dart sends the lower-case name as source_type. */
enum class PlayerSourceType {
    ASSET,
    FILE,
    NETWORK,
}
