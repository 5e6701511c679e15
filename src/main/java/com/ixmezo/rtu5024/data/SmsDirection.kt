/*
 * Direction of an sms_log row; SmsLogDao queries match entry names as literal strings.
 */
package com.ixmezo.rtu5024.data

enum class SmsDirection {
    GESENDET,
    EMPFANGEN,
    VORBEREITET
}
