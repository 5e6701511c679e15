package com.ixmezo.rtu5024.data

import java.time.ZoneId

/**
 * Credentials and configuration of the relay: its telephone number, the
 * four-character password, the time zone and the device model.
 *
 * The defaults are blank values, the system's time zone and the RTU5024 model.
 *
 * @param zoneId Time zone name as stored (e.g. `Europe/Vienna`).
 */
data class RelayCredentials(
    val phoneNumber: String = "",
    val password: String = "",
    val zoneId: String = ZoneId.systemDefault().id,
    val model: DeviceModel = DeviceModel.RTU5024,
) {
    /** Configured when a phone number is set and the password is exactly four characters long. */
    fun isConfigured(): Boolean = phoneNumber.isNotBlank() && password.length == 4
}
