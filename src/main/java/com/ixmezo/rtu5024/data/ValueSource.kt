/*
 * Origin tag for each RelayStateEntity value; UNKNOWN is the default.
 */
package com.ixmezo.rtu5024.data

enum class ValueSource {
    APP,
    DEVICE,
    UNKNOWN
}
