package com.ixmezo.rtu5024.data

/** How a gate is opened: by voice call or by SMS. */
enum class OpenMethod {
    /**
     * Constants are persisted by name; renaming one makes stored values fall back to CALL.
     */
    CALL,
    SMS,
}
