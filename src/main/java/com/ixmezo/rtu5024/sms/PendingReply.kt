package com.ixmezo.rtu5024.sms

/**
 * A request whose reply [ReplyProcessor] should evaluate.
 *
 * @param position the queried slot (QUERY_NUMBER)
 * @param compareOnly rows go only into the device snapshot, not into the authorized numbers
 * @param newValue the value sent with the request (the new password for PASSWORD_CHANGE)
 */
data class PendingReply(
    val kind: CommandKind,
    val position: Int? = null,
    val compareOnly: Boolean = false,
    val newValue: String? = null,
)
