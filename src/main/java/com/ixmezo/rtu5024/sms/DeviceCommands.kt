package com.ixmezo.rtu5024.sms

import com.ixmezo.rtu5024.data.DeviceModel
import kotlin.math.roundToInt

/**
 * SMS-Befehlstexte je Modellprofil (shared/device-commands.md):
 * - legacy ([DeviceModel.modern] false): `pwd#CMD…#`, queries `pwd#CMD?`
 * - modern: `pwdCMD…` (no `#` after the password)
 *
 * Slots are written with the model's [DeviceModel.slotDigits] ([DeviceModel.slot]), so a
 * position may be passed as "7" or "007". Where a profile has no documented command, the KDoc
 * says which form is used instead; the UI offers such commands only where the model's
 * `supports…` flags allow them.
 */
class DeviceCommands(private val model: DeviceModel) {

    private val legacy get() = !model.modern

    /** Command `CMD` with the profile's password separator. */
    private fun cmd(pwd: String, command: String): String =
        if (legacy) "$pwd#$command" else "$pwd$command"

    /** Phone numbers go into a command without spaces or separators. */
    private fun digits(number: String): String = number.filter { it.isDigit() || it == '+' }

    /**
     * Registers the module's own SIM number (modern `pwdTEL<number>#`, the time calibration).
     * Legacy has no documented step; the modern command in legacy syntax (`pwd#TEL<number>#`)
     * is used, unverified.
     */
    fun initialize(pwd: String, moduleNumber: String): String = cmd(pwd, "TEL${digits(moduleNumber)}#")

    /**
     * Factory reset, offered only where [DeviceModel.supportsSmsReset] (RTU5024). No profile
     * documents the command word; `pwd#RESET#` (modern `pwdRESET#`) is unverified.
     */
    fun reset(pwd: String): String = cmd(pwd, "RESET#")

    /** Legacy `pwd#PWD<new>#PWD<new>#` (typed twice), modern `pwdP<new>`. */
    fun changePassword(pwd: String, newPassword: String): String =
        if (legacy) "$pwd#PWD$newPassword#PWD$newPassword#" else "${pwd}P$newPassword"

    /** Legacy `pwd#TEL<number>#<slot>#`, modern `pwdA<slot>#<number>#`. */
    fun authorizeNumber(pwd: String, number: String, position: String): String =
        if (legacy) "$pwd#TEL${digits(number)}#${model.slot(position)}#"
        else "${pwd}A${model.slot(position)}#${digits(number)}#"

    /** Legacy `pwd#TEL<slot>?`, modern `pwdA<slot>#`; replies are `NNN:<number>` / `NNN: Empty` rows. */
    fun queryNumber(pwd: String, position: String): String =
        if (legacy) "$pwd#TEL${model.slot(position)}?" else "${pwd}A${model.slot(position)}#"

    /**
     * Modern `pwdA<slot>##` (the slot written empty). Legacy documents no delete; its add
     * command with an empty number (`pwd#TEL#<slot>#`) is used, unverified.
     */
    fun deleteNumber(pwd: String, position: String): String =
        if (legacy) "$pwd#TEL#${model.slot(position)}#" else "${pwd}A${model.slot(position)}##"

    /** Modern `pwdALL#`. Legacy undocumented: `pwd#AA#`, the wording [ReplyParser.parseCallerMode] reads. */
    fun allowAllCallers(pwd: String): String = if (legacy) "$pwd#AA#" else "${pwd}ALL#"

    /** Modern `pwdAUT#`. Legacy undocumented: `pwd#AU#`, the wording [ReplyParser.parseCallerMode] reads. */
    fun allowOnlyAuthorized(pwd: String): String = if (legacy) "$pwd#AU#" else "${pwd}AUT#"

    /**
     * Caller-mode query, only where [DeviceModel.supportsSettingQueries] (legacy). Undocumented:
     * `pwd#AU?` in the legacy query form, answered with AU/AA ([ReplyParser.parseCallerMode]).
     */
    fun queryCallerMode(pwd: String): String = cmd(pwd, "AU?")

    /**
     * Legacy `pwd#GOT<nn>#` in 0.5 s steps (`GOT19` = 9.5 s, `GOT00` latches); modern
     * `pwdGOT<ttt>#` in whole seconds (`000` = 0.5 s pulse, `999` = latch).
     */
    fun setRelayTime(pwd: String, seconds: Double): String =
        if (legacy) "$pwd#GOT${(seconds * 2).roundToInt().toString().padStart(2, '0')}#"
        else "${pwd}GOT${(if (seconds < 1) 0 else seconds.roundToInt()).toString().padStart(3, '0')}#"

    /** Legacy `pwd#GOT?`. Modern has no query (not offered); `pwdGOT?` would be unverified. */
    fun queryRelayTime(pwd: String): String = cmd(pwd, "GOT?")

    /**
     * Confirmation SMS to the slot-1 number on relay ON/OFF. Legacy: one SMS, `pwd#M#`
     * (enable, inferred) or `pwd#N#`. Modern: two SMS, `pwdGON10#Relay ON#` and
     * `pwdGOFF10#Relay OFF#` to enable, `pwdGON##` and `pwdGOFF##` to disable.
     */
    fun notificationCommands(pwd: String, enabled: Boolean): List<String> = when {
        legacy -> listOf(if (enabled) "$pwd#M#" else "$pwd#N#")
        enabled -> listOf("${pwd}GON10#Relay ON#", "${pwd}GOFF10#Relay OFF#")
        else -> listOf("${pwd}GON##", "${pwd}GOFF##")
    }

    /** Legacy `pwd#M?` → "Relay action return SMS ON|OFF". Modern has no query (not offered). */
    fun queryNotification(pwd: String): String = cmd(pwd, "M?")

    /**
     * Modern `pwdCC` (ON for the GOT time). Legacy's command text is not documented; the modern
     * word in legacy syntax (`pwd#CC#`) is used, unverified. Not offered without
     * [DeviceModel.supportsRelayControl].
     */
    fun relayOn(pwd: String): String = if (legacy) "$pwd#CC#" else "${pwd}CC"

    /** Modern `pwdDD`; legacy `pwd#DD#`, unverified (see [relayOn]). */
    fun relayOff(pwd: String): String = if (legacy) "$pwd#DD#" else "${pwd}DD"

    /** Modern `pwdEE` ("…GSM Signal Value: nn"); legacy `pwd#CSQ?` (0–31), unverified. */
    fun querySignalStrength(pwd: String): String = if (legacy) "$pwd#CSQ?" else "${pwd}EE"
}
