package com.ixmezo.rtu5024.sms

/**
 * Art der Anfrage, auf deren Antwort gewartet wird. The name labels the log row of the reply
 * (LogScreen maps it to a title), so renaming a constant changes the stored labels.
 */
enum class CommandKind {
    PASSWORD_CHANGE,
    QUERY_NUMBER,
    QUERY_CALLER_MODE,
    QUERY_RELAY_TIME,
    QUERY_NOTIFICATION,
    QUERY_SIGNAL,
    DETECT_LEGACY,
    DETECT_MODERN,
    OTHER,
}
