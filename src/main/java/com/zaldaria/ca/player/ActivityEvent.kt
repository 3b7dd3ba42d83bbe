/*
 * Turns the one activity signal, a user leave hint, into a map tagged by type.
 */
package com.zaldaria.ca.player

sealed class ActivityEvent : Event {
    object OnUserLeaveHint : ActivityEvent()

    override fun getBody(): HashMap<String, Any> {
        return when (this) {
            is OnUserLeaveHint -> hashMapOf(
                "type" to "on_user_leave_hint"
            )
        }
    }
}
